/*
 * Starts MainActivity against the stub server and checks its tab titles and the contracts on its
 * first three list pages. The helpers drive Robolectric's main looper until pages and rows are
 * ready, and other tests in the package share them.
 */
package com.peltalix.www.activity

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.peltalix.www.R
import com.peltalix.www.TestServer
import com.peltalix.www.adapter.MarketListAdapter
import com.peltalix.www.fragment.MarketListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.Market
import java.time.Duration

/** Runs the main looper (50 ms of clock a step) until [done] or 10 s. */
internal fun idleUntil(done: () -> Boolean): Boolean {
    // The deadline is in wall-clock time, while each step also advances the looper clock by 50 ms.
    // On timeout it returns false rather than failing.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    return true
}

/** MainActivity started against the stand-in, once its pages are set. */
internal fun startMain(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { c -> idleUntil { c.get().binding.viewPager.adapter != null } }

/** Shows page [i] and returns its fragment once its rows are bound. */
internal fun MainActivity.page(i: Int): MarketListFragment {
    binding.viewPager.currentItem = i
    // Looked up again on each poll, since the fragment may not exist yet; page i carries the tag
    // "f" + i.
    val f = { supportFragmentManager.findFragmentByTag("f$i") as MarketListFragment? }
    // Rows count as bound once the list has a child view, or at once when the adapter is empty.
    idleUntil { f()?.isResumed == true && (f()!!.rows.itemCount == 0 || f()!!.binding.rv.childCount > 0) }
    return f()!!
}

internal val MarketListFragment.rows get() = binding.rv.adapter as MarketListAdapter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndItsFirstPagesListTheStandInsContracts() {
        val server = TestServer.start()
        // A new user name on every run, since the watchlist check below expects a new user's list.
        TestServer.login("start" + System.nanoTime())
        val activity = startMain().get()

        val tabs = activity.binding.tabLayout.getChildAt(0) as ViewGroup // the strip inside the sideways scroll
        val titles = (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() }
        val names = listOf(R.string.watchlist, R.string.main_contract, R.string.hot_contract).map(activity::getString)
        // Three fixed titles come first, then one per exchange in the order of Market.exchanges.
        assertEquals(names + Market.exchanges.values, titles)

        val mains = server.market.contracts.filter { it.main == 1 }.map { it.code }
        // a new user's watchlist on the stand-in is the main contracts
        assertEquals(mains, activity.page(0).rows.data.map { it.contractCode })
        val page = activity.page(1)
        assertEquals(mains, page.rows.data.map { it.contractCode })
        val firstRow = page.binding.rv.getChildAt(0)
        assertTrue(firstRow.requireViewById<TextView>(R.id.tv_name).text.contains(mains[0]))
        // the stand-in's hot contracts: the three busiest main contracts
        val hot = activity.page(2).rows.data.map { it.contractCode }
        assertTrue(hot.size == 3 && mains.containsAll(hot))
    }
}

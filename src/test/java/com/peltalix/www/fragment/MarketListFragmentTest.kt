/*
 * Robolectric tests of MarketListFragment pages as MainActivity's view pager holds them, using the
 * activity helpers startMain, page, rows and idleUntil. The tests check several behaviours: which
 * contracts each page lists, the product strip, cycling through the header indicators, quote
 * subscription for the page on screen, and adding or removing watchlist entries through the
 * long-press popup. One test also follows the sign-in path that opens when the server refuses the
 * call.
 */
package com.peltalix.www.fragment

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.peltalix.www.R
import com.peltalix.www.TestServer
import com.peltalix.www.activity.FuturesDetailActivity
import com.peltalix.www.activity.LoginActivity
import com.peltalix.www.activity.MainActivity
import com.peltalix.www.activity.idleUntil
import com.peltalix.www.activity.page
import com.peltalix.www.activity.rows
import com.peltalix.www.activity.startMain
import com.peltalix.www.adapter.ExchangeTabAdapter
import com.peltalix.www.app.AppCache
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.ExchangeListCache
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.event.BackHandOrderEvent
import com.peltalix.www.utils.ContractCodeUtils
import com.peltalix.www.utils.ToastUtils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import server.Market

/** The market pages as MainActivity hosts them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarketListFragmentTest {
    /**
     * Built with the test instance, so the server is started before any test method runs.
     */
    private val server = TestServer.start()
    /**
     * Contracts with main == 1, filtered again on each read.
     */
    private val mains get() = server.market.contracts.filter { it.main == 1 }

    @Before
    fun freshBus() = TestServer.freshBus()

    /**
     * Null when the view holder at position i has not been laid out.
     */
    private fun MarketListFragment.row(i: Int) = binding.rv.findViewHolderForAdapterPosition(i)?.itemView
    /**
     * The row's last-price text; a missing row gives the string "null".
     */
    private fun MarketListFragment.price(i: Int) = row(i)?.requireViewById<TextView>(R.id.tv_last_price)?.text.toString()
    /**
     * Exchange pages start at pager index 3 and follow the key order of Market.exchanges, so the
     * second exchange is page 4.
     */
    private fun exchangePage(activity: MainActivity, id: String) = activity.page(3 + Market.exchanges.keys.indexOf(id))

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    fun pagesListTheirContractsAndTheProductStripLeadsThem() {
        val activity = startMain().get()
        val comex = exchangePage(activity, "COMEX")
        // each contract once, as itself; the main connections are the main-contract page's
        assertEquals(server.market.contracts.filter { it.product.exchangeId == "COMEX" }.map { it.code }, comex.rows.data.map { it.contractCode })
        // No row on an exchange page is a main connection.
        assertTrue(comex.rows.data.all { it.isMainConnection == 0 })
        assertEquals(listOf("Gold", "Silver"), (comex.binding.rvProduct.adapter as ExchangeTabAdapter).data.map { it.productName })

        val page = activity.page(1)
        assertEquals(mains.map { it.code }, page.rows.data.map { it.contractCode })
        val strip = page.binding.rvProduct
        assertEquals(mains.map { it.product.name }, (strip.adapter as ExchangeTabAdapter).data.map { it.productName })
        // Tapping the third product scrolls the contract list until its first visible row is
        // position 2.
        strip.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(idleUntil { (page.binding.rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 2 })

        // The right arrow scrolls the strip forward; the left arrow brings it back to offset 0.
        page.binding.ivScrollRight.performClick()
        assertTrue(idleUntil { strip.computeHorizontalScrollOffset() > 0 })
        page.binding.ivScrollLeft.performClick()
        assertTrue(idleUntil { strip.computeHorizontalScrollOffset() == 0 })

        // A 40 px drag to the left on the strip turns off the pager's swiping while the finger is
        // down, and the release turns it back on.
        val t = SystemClock.uptimeMillis()
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60f, 10f, 0))
        assertFalse(activity.binding.viewPager.isUserInputEnabled)
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60f, 10f, 0))
        assertTrue(activity.binding.viewPager.isUserInputEnabled)
    }

    @Test
    fun headersCycleThroughTheSelectedIndicators() {
        val page = startMain().get().page(1)
        val primary = AppSettings.getPrimaryHeaders()!!.filter { it.select }
        val secondary = AppSettings.getSecondaryHeaders()!!.filter { it.select }
        // initView already steps to the second selected header
        assertEquals(primary[1].name, page.binding.tvPrimaryHeader.text)
        assertEquals(secondary[1].name, page.binding.tvSecondaryHeader.text)
        // Starting from index 1, three clicks move the primary header through 2, 0 and back to 1.
        for (k in listOf(2, 0, 1)) {
            page.binding.llPrimaryHeader.performClick()
            assertEquals(primary[k].name, page.binding.tvPrimaryHeader.text)
            // Row 0 must show the field that the header's type selects from lp, bp1 and ap1,
            // formatted with the quote's py.
            val shown = {
                val q = MarketDataManager.getMarketData(page.rows.data[0].contractCode!!)?.data
                q != null && page.price(0) == ToastUtils.formatPrice(listOf(q.lp, q.bp1, q.ap1)[primary[k].type], q.py)
            }
            assertTrue(idleUntil(shown))
        }
        page.binding.llSecondaryHeader.performClick()
        // The modulo keeps the expected index inside the list of selected secondary headers.
        assertEquals(secondary[2 % secondary.size].name, page.binding.tvSecondaryHeader.text)

        // After the loop the primary header is at 1; after the event the primary header shows
        // index 2 and the secondary header shows index 0.
        EventBus.getDefault().post(BackHandOrderEvent())
        // Idles the main looper so that work queued by the post runs before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(primary[2].name, page.binding.tvPrimaryHeader.text)
        assertEquals(secondary[0].name, page.binding.tvSecondaryHeader.text)
    }

    @Test
    fun theShownPageSubscribesItsCodesAndDrawsPushedQuotes() {
        val activity = startMain().get()
        val page = activity.page(1)
        val codes = ContractCodeUtils.joinContractCodes(page.rows.data)
        // The page on screen subscribes exactly its own joined codes.
        assertTrue(idleUntil { ExchangeListCache.getSubscribedCodes() == codes })
        // Every row shows a price and not "--", so a quote reached each row.
        assertTrue(idleUntil { page.rows.data.indices.all { page.price(it) != "--" } })
        page.rows.data.forEach { assertTrue(MarketDataManager.getMarketData(it.contractCode!!) != null) }
        val drawn = page.price(0)
        assertTrue(idleUntil { page.price(0) != drawn }) // a pushed quote redraws the row

        val next = exchangePage(activity, "COMEX")
        assertFalse(page.isResumed)
        // Moving to the COMEX page pauses the first page and moves the subscription to COMEX's
        // codes.
        assertTrue(idleUntil { ExchangeListCache.getSubscribedCodes() == ContractCodeUtils.joinContractCodes(next.rows.data) })
    }

    @Test
    fun longPressAddsAndRemovesAndTapsOpenTheDetail() {
        // A unique user name, so the watchlist starts without this contract.
        TestServer.login("watch" + System.nanoTime())
        val activity = startMain().get()
        val nymex = exchangePage(activity, "NYMEX")
        val i = nymex.rows.data.indexOfLast { it.isMainConnection == 0 } // not a main contract, which the watchlist holds
        val bean = nymex.rows.data[i]
        // Re-reads the cached watchlist on every call.
        val inWatchlist = { ExchangeListCache.getWatchList()!!.any { it.contractCode == bean.contractCode } }
        assertFalse(inWatchlist())

        nymex.row(i)!!.performLongClick()
        assertTrue(nymex.contractPopup.isShowing)
        assertEquals(activity.getString(R.string.add_watchlist), nymex.contractPopup.binding.tvSelfSelect.text)
        nymex.contractPopup.binding.tvSelfSelect.performClick()
        // The toast is the contract name followed by a fixed suffix.
        assertTrue(idleUntil { inWatchlist() && ShadowToast.getTextOfLatestToast() == bean.contractName + "X8q7" })
        // AppCache keys join the contract code and isMainConnection, so a row with 0 is stored
        // under its code plus "0".
        assertTrue(AppCache.getExchange(bean.contractCode + bean.isMainConnection)!!.option)

        val watch = activity.page(0)
        val j = watch.rows.data.indexOfFirst { it.contractCode == bean.contractCode }
        watch.row(j)!!.performLongClick()
        assertEquals(activity.getString(R.string.remove_watchlist), watch.contractPopup.binding.tvSelfSelect.text)
        watch.contractPopup.binding.tvSelfSelect.performClick()
        assertTrue(idleUntil { watch.rows.data.none { it.contractCode == bean.contractCode } })
        assertFalse(inWatchlist())
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == bean.contractName + "X8V5" })
        // a main-contract row goes to the server under its product code
        val main = watch.rows.data[0]
        watch.row(0)!!.performLongClick()
        watch.contractPopup.binding.tvSelfSelect.performClick()
        assertTrue(idleUntil { watch.rows.data.none { it.contractCode == main.contractCode } })

        // A tap opens FuturesDetailActivity with the row's bean and type 0.
        watch.row(0)!!.performClick()
        var intent = shadowOf(activity).nextStartedActivity
        assertEquals(FuturesDetailActivity::class.java.name, intent.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals(watch.rows.data[0].contractCode, intent.getParcelableExtra<ExchangeBean>("bean")!!.contractCode)
        assertEquals(0, intent.getIntExtra("type", -1))
        watch.row(0)!!.performLongClick()
        watch.contractPopup.binding.tvTimeShare.performClick()
        intent = shadowOf(activity).nextStartedActivity
        // The time-share item opens the detail screen with index 3.
        assertEquals(3, intent.getIntExtra("index", -1))
    }

    @Test
    fun addingTheMainContractsOwnCodeLeavesItsMainConnectionAlone() {
        TestServer.login("own" + System.nanoTime())
        val activity = startMain().get()
        val nymex = exchangePage(activity, "NYMEX")
        val code = mains.first { it.product.exchangeId == "NYMEX" }.code
        val i = nymex.rows.data.indexOfFirst { it.contractCode == code }
        // The main contract's own code appears on the NYMEX page only once.
        assertEquals(i, nymex.rows.data.indexOfLast { it.contractCode == code })
        nymex.row(i)!!.performLongClick()
        assertEquals(activity.getString(R.string.add_watchlist), nymex.contractPopup.binding.tvSelfSelect.text)
        nymex.contractPopup.binding.tvSelfSelect.performClick()

        val entries = { ExchangeListCache.getWatchList()!!.filter { it.contractCode == code }.map { it.isMainConnection } }
        // Adding it leaves two entries for the code, in this order: the main connection (1), then
        // its own entry (0).
        assertTrue(idleUntil { entries() == listOf(1, 0) })
        assertTrue(AppCache.getExchange(code + "1")!!.option)
        assertTrue(AppCache.getExchange(code + "0")!!.option)
        nymex.row(i)!!.performLongClick()
        assertEquals(activity.getString(R.string.remove_watchlist), nymex.contractPopup.binding.tvSelfSelect.text)
        // removing the contract takes its own entry only
        nymex.contractPopup.binding.tvSelfSelect.performClick()
        // Only the main-connection entry remains.
        assertTrue(idleUntil { entries() == listOf(1) })
    }

    @Test
    fun aRefusedAddOpensTheSignInAfterWhichTheWatchlistShows() {
        // With no cached watchlist and no sign-in, the add call below is refused.
        ExchangeListCache.setWatchList(null)
        val main = startMain() // not signed in: the stand-in refuses watchlist calls
        val activity = main.get()
        val page = exchangePage(activity, "NYMEX")
        page.row(page.rows.data.indexOfFirst { it.isMainConnection == 0 })!!.performLongClick()
        page.contractPopup.binding.tvSelfSelect.performClick()
        // The wait's result is not checked here; the assert on the next line is.
        idleUntil { ShadowToast.getTextOfLatestToast() == "not signed in" }
        assertEquals("not signed in", ShadowToast.getTextOfLatestToast())
        assertEquals(null, ExchangeListCache.getWatchList())
        // A failed add leaves the watchlist page empty.
        assertEquals(emptyList<ExchangeBean>(), activity.page(0).rows.data)

        // the -1 opened the sign-in over MainActivity; a good sign-in returns to it, whose watchlist page shows the user's list
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // MainActivity is stopped while the sign-in screen is in front, as it would be on a
        // device.
        main.pause().stop()
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // A unique name signs in a user whose watchlist the server fills with the main contracts.
        login.requireViewById<EditText>(R.id.et_login_name).setText("after" + System.nanoTime())
        login.requireViewById<View>(R.id.tv_login).performClick()
        assertTrue(idleUntil { login.isFinishing })
        main.restart().resume()
        val watch = activity.page(0)
        // After the resume, the watchlist page lists the main contracts in the server's order.
        assertTrue(idleUntil { watch.rows.data.map { it.contractCode } == mains.map { it.code } })
    }
}

/*
 * Opens FuturesDetailActivity with a contract in its intent and checks the page it starts on, how
 * K-line periods reach other pages, the colours and throttling of pushed quotes, and the
 * recent-trades list. Quotes are fed by calling the quote client's onMessage directly, so no
 * socket traffic is needed. Each test starts with a fresh EventBus and the stub server's URLs.
 */
package com.peltalix.www.activity

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.peltalix.www.R
import com.peltalix.www.TestServer
import com.peltalix.www.waitFor
import com.peltalix.www.app.AppCache
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.KlinePeriodBean
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.fragment.KlineFragment
import com.peltalix.www.fragment.OrdersFragment
import com.peltalix.www.fragment.PankouFragment
import com.peltalix.www.fragment.QuoteDetailFragment
import com.peltalix.www.fragment.RecentTradesFragment
import com.peltalix.www.fragment.TradeFragment
import com.peltalix.www.utils.ToastUtils
import com.peltalix.www.webSocket.WebSocketClient
import okhttp3.WebSocket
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
import java.lang.reflect.Proxy
import java.time.Duration

/** The contract detail, its quote detail and recent trades. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class FuturesDetailTest {
    /** A contract the stand-in never quotes, so only the test's own pushes reach it. */
    private val bean = ExchangeBean(contractCode = "TEST.T2612", contractName = "Test 2612", productCode = "T")

    @Before
    fun setUp() {
        TestServer.freshBus()
        TestServer.start()
    }

    /**
     * index picks the page the activity opens on, and the contract goes in as the bean extra.
     */
    private fun open(index: Int, exchange: ExchangeBean = bean) = Robolectric.buildActivity(
        FuturesDetailActivity::class.java,
        Intent().putExtra("bean", exchange).putExtra("type", 0).putExtra("index", index),
    ).setup().get()

    /**
     * single() fails the test unless there is exactly one PankouFragment.
     */
    private fun FuturesDetailActivity.pankou() = supportFragmentManager.fragments.filterIsInstance<PankouFragment>().single()

    /** A quote of the test contract, as the quote socket receives it. */
    private fun push(quote: QuoteBean) {
        // onMessage never uses its socket argument, so a proxy that answers null to every call is
        // enough.
        val socket = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebSocket::class.java)) { _, _, _ -> null } as WebSocket
        // Setting cd to the test contract lets the push pass onMessage's cd check and be stored
        // under that code.
        WebSocketClient.instance.onMessage(socket, Gson().toJson(mapOf("data" to quote.apply { cd = bean.contractCode })))
    }

    @Test
    fun opensOnTheGivenPageAndHandsOnTheContractAndKlinePeriod() {
        // Takes a non-main contract of the stub market and turns it into an ExchangeBean through
        // its JSON.
        val contract = TestServer.start().market.contracts.first { it.main == 0 }
        val exchange = Gson().fromJson(contract.exchangeJson().toJSONString(), ExchangeBean::class.java)
        TestServer.login("detail") // the trade page's position list is for a signed-in user
        // Both contracts are saved in AppCache before the activity opens, keyed by contract code
        // plus isMainConnection.
        listOf(exchange, bean).forEach { AppCache.saveContract(it.contractCode + it.isMainConnection, it) }
        val activity = open(3, exchange)
        assertEquals(3, activity.binding.viewPager.currentItem)
        assertEquals(exchange.contractName, activity.binding.tvTitle.text.toString())
        val trade = activity.supportFragmentManager.fragments.filterIsInstance<TradeFragment>().single()
        waitFor("the trade page's contract") { trade.binding.d3.text.toString() == exchange.contractName }

        // a period picked on the trade page's K-line reaches the trade page's label and the orders page's title
        repeat(2) { trade.binding.k3.performClick() }
        val kline = trade.childFragmentManager.fragments.filterIsInstance<KlineFragment>().single()
        val period = KlinePeriodBean("1d", 4, 1)
        // The period is set only once the K-line fragment is visible.
        waitFor("the K-line shown") { kline.isVisibleToUser }
        kline.setPeriod(period, false)
        assertEquals("(" + ToastUtils.periodLabel(activity, period) + ")", trade.binding.T2.text.toString())
        val orders = activity.supportFragmentManager.fragments.filterIsInstance<OrdersFragment>().single()
        // The orders title is split on spaces, so 1d must stand as a word of its own.
        assertTrue(orders.binding.title.text.split(" ").contains("1d"))

        // changeContract switches the pages, closeTrade goes back to the quote page
        activity.changeContract(bean)
        assertEquals(bean.contractName, trade.binding.d3.text.toString())
        activity.closeTrade()
        assertEquals(0, activity.binding.viewPager.currentItem)
    }

    @Test
    fun aPushedQuoteShowsColouredAgainstThePreviousSettlementAtMostEvery200Ms() {
        val activity = open(0)
        val pankou = activity.pankou()
        // ViewPager2's fragment adapter tags page n as "f" + n, which is how the first inner page
        // is found.
        waitFor("the quote detail") { (pankou.childFragmentManager.findFragmentByTag("f0") as? QuoteDetailFragment)?.isVisibleToUser == true }
        val detail = pankou.childFragmentManager.findFragmentByTag("f0") as QuoteDetailFragment
        val v = detail.binding
        push(QuoteBean(py = 1, pslp = 100.0, lp = 101.0, bp1 = 99.0, ap1 = 100.0, cvl = -1.5, op = 100.5, lop = 98.0, lup = 110.0, ldp = 90.0, bs1 = 3.0))
        waitFor("the pushed quote") { v.latestPrice.text.toString() == "101.0" }
        // Each expected colour follows from comparing a price with pslp 100: lp 101 is above and
        // shows c0, bp1 99 is below and shows V, ap1 100 is equal and shows j0, and the negative
        // chg shows V.
        assertEquals(activity.getColor(R.color.c0), v.latestPrice.currentTextColor)
        assertEquals(activity.getColor(R.color.V), v.buyPrice.currentTextColor)
        assertEquals(activity.getColor(R.color.j0), v.sellPrice.currentTextColor)
        assertEquals(activity.getColor(R.color.V), v.chg.currentTextColor)
        assertEquals("-1.5", v.chg.text.toString())
        // bs1 3.0 is shown without decimals.
        assertEquals("3", v.buyVolume.text.toString())
        // zero values show "--": the high is 0 although the open is not, and no volume was sold
        assertEquals("--", v.high.text.toString())
        assertEquals("--", v.sellVolume.text.toString())

        // a push past the 200 ms window is drawn at once, the next one inside it only when the window ends
        Thread.sleep(250)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        push(QuoteBean(py = 1, pslp = 100.0, lp = 102.0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("102.0", v.latestPrice.text.toString())
        push(QuoteBean(py = 1, pslp = 100.0, lp = 97.0))
        shadowOf(Looper.getMainLooper()).idle()
        // 97 arrived inside the new window, so after idle the 102 is still shown.
        assertEquals("102.0", v.latestPrice.text.toString())
        waitFor("the deferred redraw") { v.latestPrice.text.toString() == "97.0" }
        // 97 is below pslp 100, hence V.
        assertEquals(activity.getColor(R.color.V), v.latestPrice.currentTextColor)
    }

    @Test
    fun recentTradesShowsTheTwentyNewestTicksNewestFirstAfterTappingItsTab() {
        val activity = open(0)
        val pankou = activity.pankou()
        // The strip is the tab layout's only child view and holds one TextView per tab; the test
        // waits for two.
        waitFor("the pankou tabs") { pankou.isViewReady && (pankou.binding.tabLayout.getChildAt(0) as ViewGroup).childCount == 2 }
        // Swiping is off, so the page can change only through the tabs.
        assertFalse(pankou.binding.viewPager.isUserInputEnabled)
        (pankou.binding.tabLayout.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // The pankou's tab listener moves the pager itself, since a tap alone only notifies the
        // listener.
        assertEquals(1, pankou.binding.viewPager.currentItem)
        waitFor("the trades page") { (pankou.childFragmentManager.findFragmentByTag("f1") as? RecentTradesFragment)?.isVisibleToUser == true }
        val trades = pankou.childFragmentManager.findFragmentByTag("f1") as RecentTradesFragment

        (1..25).forEach { push(QuoteBean(py = 0, lp = 100.0 + it, ls = it.toDouble(), mk = "T")) }
        push(QuoteBean(py = 0, lp = 1.0)) // no market flag: not a trade
        val list = trades.binding.rv
        waitFor("25 pushes") { (list.adapter?.itemCount ?: 0) == 20 && list.childCount > 0 &&
            list.getChildAt(0).findViewById<TextView>(R.id.tv_price)!!.text.toString() == "125" }
        val adapter = list.adapter as com.peltalix.www.adapter.QuoteListAdapter
        // The 25 pushes carried lp 101 to 125. Only the newest 20 are kept, newest first, from 125
        // down to 106, and the 1.0 push without mk is not among them.
        assertEquals((125 downTo 106).map { it.toDouble() }, adapter.data.map { it.lp })
    }
}

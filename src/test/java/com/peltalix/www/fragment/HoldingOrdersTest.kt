/*
 * Robolectric tests that drive HoldingFragment and OrdersFragment against TestServer. Both
 * fragments are taken from an OrderTabAdapter and hosted in a bare FragmentActivity whose Intent
 * carries the contract's ExchangeBean. Tests add chart lines through the holding page's tool
 * popups or send orders on the trade socket, then check the outcome in three places: the REST
 * service, the caches (EntrustCache, WarningStore, MarketDataManager), and the orders page's list
 * rows, whose tags are OrderEntity values. Every asynchronous result is awaited with waitFor
 * polling a condition. setUp must run before anything else because code, bean, activity and
 * adapter are lateinit.
 */
package com.peltalix.www.fragment

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.alibaba.fastjson.JSONObject
import com.github.chart.entities.OrderEntity
import com.peltalix.www.R
import com.peltalix.www.TestServer
import com.peltalix.www.waitFor
import com.peltalix.www.adapter.OrderTabAdapter
import com.peltalix.www.app.EntrustCache
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.app.WarningStore
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.bean.WarningBean
import com.peltalix.www.http.ApiClient
import com.peltalix.www.webSocket.TradeWebSocketClient
import com.peltalix.www.webSocket.WebSocketClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The holding page's drawing and chart, the orders page's cancel / clear, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class HoldingOrdersTest {
    /**
     * Code of the HSI contract marked main == 1, looked up again for each test.
     */
    private lateinit var code: String
    private lateinit var bean: ExchangeBean
    private lateinit var activity: FragmentActivity
    private lateinit var adapter: OrderTabAdapter

    @Before
    fun setUp() {
        // Runs before the server is started or any page is built.
        TestServer.freshBus()
        // first throws if the server lists no main HSI contract, so a test fails here and not
        // later.
        code = TestServer.start().market.contracts.first { it.product.code == "HSI" && it.main == 1 }.code
        // A tickSize of "1" keeps prices on whole units, which the drag test checks with
        // Math.rint.
        bean = ExchangeBean(contractCode = code, productCode = "HSI", tickSize = "1")
        // The warnings test reads WarningStore under this same user name, "holder".
        TestServer.login("holder")
        // Sent once per test on the trade socket, with an empty body and tag "1", before any page
        // exists.
        TradeWebSocketClient.getInstance().send("1001", JSONObject(), "1")
        activity = Robolectric.buildActivity(FragmentActivity::class.java, Intent().putExtra("bean", bean)).setup().get()
        // The adapter is built on the host's fragment manager; the casts below treat position 1 as
        // HoldingFragment and position 2 as OrdersFragment.
        adapter = OrderTabAdapter(activity.supportFragmentManager)
    }


    /** Page [position] of the contract detail, shown for the contract. */
    private fun page(position: Int): Fragment = adapter.getItem(position).also {
        // commitNow runs the transaction at once, so the fragment's view and binding exist when
        // page returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    /** Taps the holding page's tool and gives the content of the popup it opens. */
    private fun popup(tool: View): View {
        tool.performClick()
        // Polls the application shadow until its latest popup window is showing; a later popup
        // replaces an earlier one as latest.
        waitFor("the popup") { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true }
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    }

    /**
     * Child views in list order; callers read each row's tag as an OrderEntity.
     */
    private fun rows(list: LinearLayout) = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * Subscribes to the code on the market socket with "7", waits until MarketDataManager holds a
     * quote for it, and returns that quote's lp. Tests call this first so that a quote exists
     * before any chart loads.
     */
    private fun lastPrice(): Double {
        WebSocketClient.instance.send("7", code)
        waitFor("a quote") { MarketDataManager.getMarketData(code)?.data != null }
        return MarketDataManager.getMarketData(code)!!.data!!.lp
    }

    @Test
    fun orderLineAddedFromThePopupIsSentAndShowsOnTheChart() {
        lastPrice()
        val holding = page(1) as HoldingFragment
        holding.updateExchange(bean)
        val chart = holding.binding.chart
        // The popups work on a loaded chart, so the time-share bars must be in before any tool is
        // tapped.
        waitFor("the time-share bars") { chart.isLoadData }

        val popup = popup(holding.binding.toolOrder)
        // order_append creates a draft line and leaves it as the chart's selectedLine.
        popup.requireViewById<View>(R.id.order_append).performClick()
        val draft = chart.selectedLine!!
        // 30 ticks under the market: a buy limit that rests
        repeat(30) { popup.requireViewById<View>(R.id.order_price_down).performClick() }
        // The price is read after the 30 taps, so it is the draft's final price.
        val price = draft.price
        popup.requireViewById<View>(R.id.order_send).performClick()

        // Requires an id different from the draft's, so the match is the line of the order the
        // server accepted and not the draft itself.
        waitFor("the sent order's line") { chart.lines.any { it.tag == "3003" && it.price == price && it.id != draft.id } }
        val line = chart.lines.first { it.tag == "3003" && it.price == price }
        // Reads the order back over REST by the id the line carries.
        val sent = runBlocking { ApiClient.getService(TestServer.start().restUrl).queryTrade3003(mapOf("orderId" to line.id)) }.data!!
        assertEquals("B", sent.direction)
        // State 0 is the resting state that the cancel test also waits for.
        assertEquals(0, sent.state)
        assertEquals(price, sent.price, 0.0)
    }

    @Test
    fun cancellingAnOrderOnTheOrdersPageRemovesIt() {
        // The price is 50 under the last price, so this buy limit order rests instead of filling.
        val order = JSONObject().fluentPut("contractId", code).fluentPut("direction", "B").fluentPut("openOffset", 1)
            .fluentPut("priceType", "L").fluentPut("volume", "1").fluentPut("price", lastPrice() - 50).fluentPut("stopProfitLoss", 0)
        TradeWebSocketClient.getInstance().send("2500", order, "2")
        // The page is built only after EntrustCache holds the resting order, so the list has a row
        // for it.
        waitFor("the resting order") { EntrustCache.getList().any { it.contractCode == code && it.state == 0 } }
        val orders = page(2) as OrdersFragment
        orders.updateExchange(bean)

        // Order rows are tagged "3003" and warning rows "Warning"; first throws if no order row is
        // shown.
        val row = rows(orders.binding.list).first { (it.tag as OrderEntity).tag == "3003" }
        val id = (row.tag as OrderEntity).id
        row.performClick()

        // Waits by id, because other order rows may remain on the list.
        waitFor("the row to go") { rows(orders.binding.list).none { (it.tag as OrderEntity).id == id } }
        val cancelled = runBlocking { ApiClient.getService(TestServer.start().restUrl).queryTrade3003(mapOf("orderId" to id)) }.data!!
        // Any state other than 0 counts, since the test only needs the order to have stopped
        // resting.
        assertNotEquals(0, cancelled.state)
    }

    @Test
    fun clearingOneWarningPriceKeepsTheOthersAndClearingTheLastRemovesTheWarning() {
        // One warning with both an up price and a down price, so clearing one leaves the other.
        WarningStore.save("w1", WarningBean("w1", code, warningUpPrice = 18000.0, warningDownPrice = 16000.0))
        val orders = page(2) as OrdersFragment
        orders.updateExchange(bean)
        val upTag = orders.getString(R.string.warning_up_price_tag)
        // Re-reads the store on every call; it returns null once w1 is gone.
        fun warning() = WarningStore.getList("holder").firstOrNull { it.warnId == "w1" }
        fun warningRows() = rows(orders.binding.list).filter { (it.tag as OrderEntity).tag == "Warning" }
        // Picks the warning row by its price; first throws if no row has that price.
        fun row(price: Double) = warningRows().first { (it.tag as OrderEntity).price == price }

        assertEquals(upTag, (row(18000.0).tag as OrderEntity).priceTag)
        // Tapping the up row sets warningUpPrice to 0.0 and keeps the warning itself.
        row(18000.0).performClick()
        waitFor("the up price to clear") { warning()?.warningUpPrice == 0.0 }
        assertEquals(16000.0, warning()!!.warningDownPrice, 0.0)
        assertEquals("warning removed", ShadowToast.getTextOfLatestToast())
        // Only the 16000 down row remains, so one warning gives one row per non-zero price.
        assertEquals(1, warningRows().size)

        // Clearing the last price deletes the whole warning, as the null check below requires.
        row(16000.0).performClick()
        waitFor("the warning to go") { warning() == null }
        assertTrue(warningRows().isEmpty())
    }

    @Test
    fun aWarningDraggedAndSavedOnTheHoldingPageIsListedOnTheOrdersPageOnTheTick() {
        lastPrice()
        val holding = page(1) as HoldingFragment
        val orders = page(2) as OrdersFragment
        holding.updateExchange(bean)
        orders.updateExchange(bean)
        val chart = holding.binding.chart
        waitFor("the time-share bars") { chart.isLoadData }

        val popup = popup(holding.binding.toolWarn)
        popup.requireViewById<View>(R.id.warn_add).performClick()
        val line = chart.selectedLine!!
        // Layout gives the chart a size, so the touch y values below map to prices.
        chart.layout(0, 0, 800, 600)
        val t = SystemClock.uptimeMillis()
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400f, 100f, 0))
        // near the top of the price area, then near its bottom: the line follows the finger
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400f, 20f, 0))
        // Screen y grows downward, so moving from y 20 to y 340 must lower the line's price.
        val high = line.price
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 400f, 340f, 0))
        val price = line.price
        assertTrue(price < high)
        assertEquals(Math.rint(price), price, 0.0) // the contract's tick is 1
        popup.requireViewById<View>(R.id.warn_save).performClick()

        // The orders page was built before the save, so the row must come from the save itself and
        // not from a fresh load.
        waitFor("the warning on the orders page") {
            rows(orders.binding.list).any { (it.tag as OrderEntity).let { e -> e.tag == "Warning" && e.price == price } }
        }
    }

    @Test
    fun theHoldingChartAddsQuoteVolumeToItsBarAndAnAnalysisLineSavedThereShowsOnTheKlineOfTheSamePeriod() {
        // ts is the quote's running traded total, read after lastPrice has loaded the quote.
        val total = lastPrice().let { MarketDataManager.getMarketData(code)!!.data!!.ts }
        val holding = page(1) as HoldingFragment
        holding.updateExchange(bean)
        val chart = holding.binding.chart
        waitFor("the time-share bars") { chart.isLoadData }

        // a live quote adds the growth of the running total to the current bar's own volume
        fun push(ts: Double) = holding.updateMarketData(MarketWsDataBean(QuoteBean(cd = code, lp = chart.entities.last().close!!, ts = ts)))
        // The first push sets the baseline total; own is the bar's volume after that push.
        push(total)
        val own = chart.entities.last().volume!!
        // Raising the total by 9 adds 9 to the current bar: an own volume of 120 becomes 129.
        push(total + 9)
        assertEquals(own + 9, chart.entities.last().volume!!, 0.0)

        val popup = popup(holding.binding.toolAnalysis)
        popup.requireViewById<View>(R.id.analysis_draw_line).performClick()
        // The line drawn by analysis_draw_line is the chart's selectedLine; its price is compared
        // on the K-line below.
        val line = chart.selectedLine!!
        popup.requireViewById<View>(R.id.analysis_save).performClick()

        // the K-line's default period is the holding chart's 1 minute
        val kline = KlineFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, kline).commitNow()
        // The line is matched on the K-line by its "Analysis" tag and its price.
        waitFor("the saved line on the K-line") { kline.binding.klineView.lines.any { it.tag == "Analysis" && it.price == line.price } }
    }
}

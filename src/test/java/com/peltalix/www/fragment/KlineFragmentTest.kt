/*
 * Robolectric tests of KlineFragment on the main CL contract, run with native graphics so that
 * drawing produces real pixels. setUp first fills MarketDataManager with the server's quote for
 * the contract. It then hosts the fragment in a FragmentActivity through an ActivityController,
 * kept so tests can pause, stop and resume the host, and waits for the first page of bars.
 * dragToLeftEdge scrolls the chart to its oldest bar. chooseOn opens a chooser screen for result,
 * taps a row, and delivers the result to the host between stop and restart, as the system would.
 */
package com.peltalix.www.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import com.peltalix.www.R
import com.peltalix.www.TestServer
import com.peltalix.www.waitFor
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.KlinePeriodBean
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.utils.TradeCalendarUtils
import com.peltalix.www.view.chart.KLineView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The K-line page loads a period's page from the stub server, pages back at the left edge, follows
 * quotes, takes a period or index chosen on its screens, reloads on return without doubling, draws indexes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KlineFragmentTest {
    private lateinit var code: String
    private lateinit var chart: KLineView
    private lateinit var fragment: KlineFragment
    /**
     * Kept as a controller, not an activity, so chooseOn can move the host through its lifecycle.
     */
    private lateinit var host: ActivityController<FragmentActivity>

    @Before
    fun setUp() {
        TestServer.freshBus()
        val contract = TestServer.start().market.contracts.first { it.product.code == "CL" && it.main == 1 }
        code = contract.code
        // The server's quote JSON for the current time is turned into a QuoteBean with Gson.
        val quote = Gson().fromJson(contract.quoteJson(System.currentTimeMillis()).toJSONString(), QuoteBean::class.java)
        // The cache is filled before the fragment exists, so the fragment's first load can find a
        // quote.
        MarketDataManager.updateQuote(code, MarketWsDataBean(quote))
        val bean = ExchangeBean(contractCode = code, productCode = "CL", tickSize = "0.01", precisions = 2)
        host = Robolectric.buildActivity(FragmentActivity::class.java, Intent().putExtra("bean", bean)).setup()
        val activity = host.get()
        fragment = KlineFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        chart = fragment.binding.klineView
        // Every test starts with the first page of bars loaded.
        waitFor("the first page") { chart.proxyEntitysSize > 0 }
    }


    @Test
    fun periodPageLoadsAndIsDrawn() {
        // Default period 1m: a page of 500 one-minute bars, ascending, ending before now.
        assertEquals(500, chart.proxyEntitysSize)
        // Consecutive bars are exactly one minute apart, which also makes the order ascending.
        assertTrue(chart.entities.zipWithNext().all { (a, b) -> b.time - a.time == 60_000L })
        assertTrue(chart.entities.last().time <= System.currentTimeMillis())

        // Measure and layout give the view bounds; without them draw would have no area.
        chart.measure(800, 600)
        chart.layout(0, 0, 800, 600)
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        chart.draw(Canvas(bitmap))
        val pixels = IntArray(800 * 600).also { bitmap.getPixels(it, 0, 800, 0, 0, 800, 600) }
        // Counts pixels that are exactly the UP or DOWN candle colour; more than 500 such pixels
        // means candles were drawn.
        assertTrue("candles drawn", pixels.count { it == KLineView.UP || it == KLineView.DOWN } > 500)
    }

    /**
     * Presses at x 10, then makes 200 moves of 50 px to the right, ending at x 10010, and
     * releases. Dragging right scrolls toward the oldest bars until the left edge is passed.
     */
    private fun dragToLeftEdge() {
        chart.layout(0, 0, 800, 600)
        val t = SystemClock.uptimeMillis()
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 100f, 0))
        for (i in 1..200) chart.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10f + i * 50, 100f, 0))
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 2010, MotionEvent.ACTION_UP, 10010f, 100f, 0))
    }

    /** Opens a screen from the chart's popup, taps its row named row, and comes back as the user would. */
    private fun chooseOn(open: () -> Unit, row: String) {
        open()
        // The intent of the screen the fragment started for result; the code below builds that
        // screen's class by name.
        val request = shadowOf(host.get()).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(Class.forName(request.intent.component!!.className).asSubclass(Activity::class.java), request.intent).setup().get()
        // Taps the TextView in kline_list_items whose text equals row; first throws if there is
        // none.
        screen.requireViewById<LinearLayout>(R.id.kline_list_items).children.first { (it as TextView).text == row }.performClick()
        // The host is stopped before the result arrives and restarted after it, the order the
        // system follows for results.
        host.pause().stop()
        shadowOf(host.get()).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        host.restart().resume()
        // The result reloads the chart, so the test waits until isChartReady is true again.
        waitFor("the page reloaded") { fragment.isChartReady }
    }

    @Test
    fun leftEdgePrependsOlderPage() {
        val firstTime = chart.entities.first().time
        dragToLeftEdge()

        waitFor("the older page") { chart.proxyEntitysSize > 500 }
        val added = chart.proxyEntitysSize - 500
        // The older page adds 200 bars in front of the 500 already loaded.
        assertEquals(200, added)
        assertEquals(firstTime, chart.entities[added].time)
        // If the old first bar is at 10:00, it now sits at index 200 and index 199 holds 09:59.
        assertEquals(firstTime - 60_000L, chart.entities[added - 1].time)
    }

    @Test
    fun periodAndIndexChosenOnTheirScreensShowOnReturn() {
        // A day period needs the CL trade calendar to find its end date, as the last test shows,
        // so the test waits for it to be cached.
        waitFor("the trade calendar") { TradeCalendarUtils.getTradeCalendar("CL", System.currentTimeMillis(), 0) != null }
        chooseOn({ fragment.KlineSwitchCallback().onShowMorePeriodsClick() }, "1d")
        assertEquals("1d", fragment.period.name)
        // Day bars are at least 23 hours apart.
        assertTrue(chart.entities.zipWithNext().all { (a, b) -> b.time - a.time >= 23 * 3_600_000L })

        // The day chart's left edge prepends the older day page.
        val days = chart.proxyEntitysSize
        dragToLeftEdge()
        waitFor("the older day page") { chart.proxyEntitysSize > days }

        // An index tapped on the index screen is drawn; the reload on return keeps one bar per time.
        val bars = chart.proxyEntitysSize
        chooseOn({ fragment.KlineSwitchCallback().onPerformMainLineClick() }, "MA")
        // An unchanged count and strictly rising times show that the reload did not append the
        // bars a second time.
        assertEquals(bars, chart.proxyEntitysSize)
        assertTrue(chart.entities.zipWithNext().all { (a, b) -> a.time < b.time })
        assertEquals("MA", chart.indexNames[0])
        // MA's last value is the mean of the last five closes: closes of 1, 2, 3, 4 and 5 give 3.
        assertEquals(chart.entities.takeLast(5).map { it.close!! }.average(), chart.indexLines("MA")[0].last()!!, 1e-9)
    }

    @Test
    fun pushedQuoteMovesLastBar() {
        val last = chart.entities.last()
        val average = last.avg!!
        // 1.5 above the bar's high, so the quote must also raise the high.
        val price = (last.high ?: 0.0) + 1.5
        fragment.onMarketData(MarketWsDataBean(QuoteBean(cd = code, lp = price, ts = 1000.0)))
        // The same bar object is updated in place, and the bar count stays at 500.
        assertEquals(price, last.close!!, 1e-9)
        assertEquals(price, last.high!!, 1e-9)
        assertEquals(500, chart.proxyEntitysSize)

        // A new bar counts only the volume traded in it (ts is the running total).
        fragment.NewBarCallback()(last.time + 60_000L)
        fragment.onMarketData(MarketWsDataBean(QuoteBean(cd = code, lp = price, ts = 1005.0)))
        // The running total goes from 1000 to 1005, so the new bar's volume is 5.
        assertEquals(5.0, chart.entities.last().volume!!, 1e-9)
        // The average goes on from the loaded bars' average, weighted by the volume traded.
        assertEquals((price * 5 + average * 1000) / 1005, chart.entities.last().avg!!, 1e-9)
    }

    @Test
    fun emptyOlderPageAndMissingTradeDateToast() {
        // An empty older page leaves the 500 bars as they are and shows the "V3" toast.
        appendEntities(emptyList(), fragment)
        assertEquals("V3", ShadowToast.getTextOfLatestToast())
        assertEquals(500, chart.proxyEntitysSize)

        // No trade calendar cached: a day period has no end date to ask for.
        Hawk.delete("tradeCalendar_CL")
        fragment.setPeriod(KlinePeriodBean("1d", 4, 1))
        assertEquals("no trade date", ShadowToast.getTextOfLatestToast())
    }
}

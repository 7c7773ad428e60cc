/*
 * Each test opens the trade panel for its own user through TradeTestBase.open, seeds positions or
 * orders with order, then drives the panel's child pages, found by their "f" tags in trade's child
 * fragment manager. Asynchronous effects are awaited with waitFor on the caches (PositionCache,
 * Trade3000Cache, TradeRepository) or on the adapters' row counts. Closing and cancelling press a
 * row's button and then confirm, which acts on the popup shown last, so confirm must follow the
 * click that opens it. Results are checked in the caches, the adapters' data and the trade log
 * kept in Hawk under "tradeLog_" plus the user.
 */
package com.peltalix.www.trade

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.orhanobut.hawk.Hawk
import com.peltalix.www.R
import com.peltalix.www.activity.AddStopProfitLossActivity
import com.peltalix.www.activity.StopProfitLossActivity
import com.peltalix.www.adapter.PositionAdapter
import com.peltalix.www.adapter.StopOrderAdapter
import com.peltalix.www.adapter.TradeAdapter
import com.peltalix.www.app.AppCache
import com.peltalix.www.app.ExchangeListCache
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.app.PositionCache
import com.peltalix.www.app.Trade3000Cache
import com.peltalix.www.app.TradeRepository
import com.peltalix.www.bean.TradeLogBean
import com.peltalix.www.fragment.CancelOrderFragment
import com.peltalix.www.fragment.ContractInfoFragment
import com.peltalix.www.fragment.PositionFragment
import com.peltalix.www.fragment.PositionListFragment
import com.peltalix.www.fragment.PriceKeypadListener
import com.peltalix.www.fragment.StopProfitLossFragment
import com.peltalix.www.fragment.TradeFragment
import com.peltalix.www.waitFor
import com.peltalix.www.webSocket.TradeWebSocketClient
import java.math.BigDecimal
import java.math.RoundingMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The positions, cancellable orders and trades pages of the trade panel, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class TradePagesTest : TradeTestBase() {
    private fun page(index: Int) = trade.childFragmentManager.findFragmentByTag("f$index")

    /** The view [id] of row [position], once the list has laid it out. */
    private fun row(rv: RecyclerView, position: Int, id: Int): View {
        // findViewHolderForAdapterPosition gives null for a position not yet bound, so this waits
        // first; requireViewById then throws if the row has no view [id].
        waitFor("row $position") { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView.requireViewById(id)
    }

    /** Presses the confirm button of the popup shown last. */
    private fun confirm() {
        // Takes the popup most recently shown through the application shadow, so it must come
        // right after the click that opens that popup.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.requireViewById<View>(R.id.tv_pop_confirm).performClick()
    }

    /** Waits for the next quote: a close priced at its bid reaches the stub server before the price moves on. */
    private fun afterATick() {
        val quote = MarketDataManager.getMarketData(code)
        // Compares by identity, so a new quote object counts even when its values equal the old
        // one.
        waitFor("the next quote") { MarketDataManager.getMarketData(code) !== quote }
    }

    @Test
    fun closeFromThePositionsPageSends2502AndThePositionLeaves() {
        val rv = openWithPositions("pages-close", 1)
        trade.binding.P2.performClick() // on page 0 already: the list turns flat
        afterATick()
        row(rv, 0, R.id.tv_close).performClick()
        confirm()
        // Both must settle: the list keeps one row after the close, so an empty cache alone would
        // not show that the list has caught up.
        waitFor("the position to leave") { PositionCache.getPositions().isEmpty() && rv.adapter!!.itemCount == 1 }
        assertEquals("s_cclbpc", Hawk.get<List<TradeLogBean>>("tradeLog_pages-close").last().log.content)
    }

    @Test
    fun cancellingAnOrderSends2501AndTheOrderLeaves() {
        open("pages-cancel")
        val tick = BigDecimal(bean.tickSize)
        // Half the last price, floored to a whole number of ticks: lp 101.37 and tickSize 0.2 give
        // 50.685 / 0.2 = 253.425, floored to 253, times 0.2 = 50.6.
        val half = BigDecimal(MarketDataManager.getMarketData(code)!!.data!!.lp / 2).divide(tick, 0, RoundingMode.DOWN).multiply(tick)
        order("B", "L", half.toDouble(), 1)
        // Without this wait the orders page could open before the order is listed and show no row
        // to cancel.
        waitFor("the resting order") { Trade3000Cache.getList("pages-cancel").any { it.state == 1 } }
        trade.binding.U2.performClick() // page 1: the cancellable orders
        waitFor("the orders page") { page(1) is CancelOrderFragment }
        val rv = (page(1) as CancelOrderFragment).binding.recyclerView
        waitFor("the order row") { rv.adapter?.itemCount == 1 }
        row(rv, 0, R.id.M0).performClick()
        confirm()
        waitFor("the order to leave") { rv.adapter!!.itemCount == 0 }
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
        // single() fails unless this user has exactly one order in Trade3000Cache.
        assertEquals(5, Trade3000Cache.getList("pages-cancel").single().state)
    }

    @Test
    fun mergedTradesAverageThePriceByVolume() {
        open("pages-merge")
        val trades = { TradeRepository.getTrades("pages-merge") }
        order("B", "M", 0.0, 1)
        waitFor("the first trade") { trades().size == 1 }
        // Without the pause both market fills could share one price, and then a plain mean and a
        // volume-weighted mean would be equal, so the check below could not tell them apart.
        Thread.sleep(600) // the price moves every 500 ms
        order("B", "M", 0.0, 2)
        waitFor("the second trade") { trades().size == 2 }
        // Each fill is weighted by its lots: 1 lot at 100 and 2 lots at 103 give (100 + 206) / 3 =
        // 102, not the plain mean 101.5.
        val average = trades().sumOf { it.tradePrice * it.volume.toInt() } / 3
        trade.binding.R2.performClick() // page 3: the trades
        val rows = { ((page(3) as PositionFragment).binding.positionRv.adapter as TradeAdapter).data }
        // Two rounds check that switching back and forth gives the same rows each time; volumes
        // are compared as strings.
        repeat(2) {
            trade.binding.R2.performClick() // merged by contract, direction and offset
            assertEquals(listOf("3", "3"), rows().map { it.volume })
            assertEquals(average, rows()[0].tradePrice, 1e-9)
            trade.binding.R2.performClick() // one row a trade again, and the total
            assertEquals(listOf("1", "2", "3"), rows().map { it.volume })
        }
    }

    /** Opens the panel for [user] with one long position of each of [lots], and waits for the positions page. */
    private fun openWithPositions(user: String, vararg lots: Int): RecyclerView {
        open(user)
        // Each lot count is its own market buy, and the wait expects one cache entry per order, so
        // lots of 1 and 2 give two positions, not one of 3.
        lots.forEach { order("B", "M", 0.0, it) }
        waitFor("the positions") { PositionCache.getPositions().size == lots.size }
        waitFor("the positions page") { page(0) is PositionListFragment }
        return (page(0) as PositionListFragment).binding.rvPosition.bindView.rv
    }

    @Test
    fun groupingPositionsKeepsTheirLotsAndAGroupedCloseClosesThemAll() {
        val rv = openWithPositions("pages-group", 1, 2)
        val lots = { (rv.adapter as PositionAdapter).getPositions().map { it.volume } }
        repeat(2) {
            trade.binding.P2.performClick() // one row a position, and the total
            // Rows of 1 and 2 lots and a last row of their sum, 3; grouped, a single row of 3 lots
            // and that same total.
            assertEquals(listOf("1", "2", "3"), lots())
            trade.binding.P2.performClick() // grouped by contract and direction
            assertEquals(listOf("3", "3"), lots())
        }
        afterATick()
        row(rv, 0, R.id.tv_close).performClick()
        confirm()
        waitFor("the positions to leave") { PositionCache.getPositions().isEmpty() }
    }

    /** Opens the panel for [user] with long positions of 1 and 2 lots, one row each, and taps the second. */
    private fun openAndTapTheSecondOfTwoPositions(user: String): RecyclerView {
        val rv = openWithPositions(user, 1, 2)
        trade.binding.P2.performClick() // one row a position
        // Called only for its wait, so row 1 is bound before its whole item view is clicked below,
        // which taps the row rather than its close button.
        row(rv, 1, R.id.tv_close)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // the second position, 2 lots
        return rv
    }

    @Test
    fun aTappedPositionKeepsItsContractAndLotsOnThePanelWhoseCloseClosesThem() {
        openAndTapTheSecondOfTwoPositions("pages-select")
        assertEquals(AppCache.getExchange(code + "0")!!.contractName, trade.binding.d3.text.toString())
        val cached = PositionCache.getPositions()
        TradeWebSocketClient.getInstance().send("1001", JSONObject(), "1") // the positions come again
        waitFor("the positions again") { PositionCache.getPositions() !== cached }
        // Runs the main looper's queued work, so the panel has handled the new list before the
        // keypad is used.
        shadowOf(Looper.getMainLooper()).idle() // and the panel has taken them
        val keys = PriceKeypadListener(trade)
        trade.binding.t3.performClick()
        // Clears the lots box one backspace at a time; repeat reads the length once, before the
        // first backspace.
        repeat(trade.lotsBuilder.length) { keys.onBackspace() }
        keys.onDigitEntered("3")
        trade.binding.f3.performClick() // more than the tapped position holds
        // 3 lots against the 2 that the tapped position holds are refused with the toast "W5".
        assertEquals("W5", ShadowToast.getTextOfLatestToast())
        keys.onBackspace()
        keys.onDigitEntered("2")
        trade.binding.f3.performClick() // the panel's close
        // Holdings of 1 + 2 = 3 lots fall to 1 once the panel's close of 2 goes through.
        waitFor("two lots to close") { PositionCache.getPositions().sumOf { it.volume.toInt() } == 1 }
        assertEquals(2, Hawk.get<List<TradeLogBean>>("tradeLog_pages-select").last().log.openOffset)
    }

    @Test
    fun aSelectedPositionThatClosesLeavesThePanelWhichTakesAnotherContract() {
        val rv = openAndTapTheSecondOfTwoPositions("pages-reselect")
        afterATick()
        row(rv, 1, R.id.tv_close).performClick() // closed from its row: the list is one row shorter
        confirm()
        // Rows of 1 lot, 2 lots and the total drop to two once the selected 2-lot position closes,
        // leaving one position of 1 lot.
        waitFor("the selected position to leave") { PositionCache.getPositions().size == 1 && rv.adapter!!.itemCount == 2 }
        val keys = PriceKeypadListener(trade)
        trade.binding.t3.performClick()
        repeat(trade.lotsBuilder.length) { keys.onBackspace() }
        keys.onDigitEntered("2")
        trade.binding.f3.performClick() // the panel's close: only the first position's lot is held
        assertEquals("W5", ShadowToast.getTextOfLatestToast())
        val other = ExchangeListCache.getContractList()!!.first { it.isMainConnection == 0 && it.contractCode != code }
        ExchangeListCache.setWatchList(listOf(other))
        trade.binding.n3.performClick() // the contract picker
        val picker = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.requireViewById<RecyclerView>(R.id.N2)
        row(picker, 0, R.id.contract_name)
        picker.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(other.contractName, trade.binding.d3.text.toString())
        assertEquals("e4", trade.binding.e3.text.toString()) // it holds none of the other contract
    }

    @Test
    fun aRecreatedPanelUpdatesThePagesThePagerRestored() {
        open("pages-recreate")
        waitFor("the contract page") { page(4) is ContractInfoFragment }
        detail.recreate()
        // recreate destroys and rebuilds the activity, so trade, which page() reads, must be found
        // again; single() fails unless exactly one TradeFragment is present.
        trade = detail.get().supportFragmentManager.fragments.filterIsInstance<TradeFragment>().single()
        val rows = (page(4) as ContractInfoFragment).requireView().requireViewById<LinearLayout>(R.id.info_rows)
        assertTrue((rows.getChildAt(0) as TextView).text.endsWith(bean.contractName!!))
    }

    @Test
    fun stopFromThePositionsPageSetsAStopOrderShownInTheWaitingTab() {
        val rv = openWithPositions("pages-stop", 1)
        trade.binding.P2.performClick() // the flat list, whose rows have "stop"
        row(rv, 0, R.id.tv_stop).performClick()
        // Takes the intent that the stop click started and builds that activity from it, since
        // Robolectric does not start activities on its own.
        val add = Robolectric.buildActivity(AddStopProfitLossActivity::class.java, shadowOf(trade.requireActivity()).nextStartedActivity).setup().get()
        val price = PositionCache.getPositions().single().tradePrice
        add.requireViewById<EditText>(R.id.et_profit).setText((price * 2).toString())
        add.requireViewById<EditText>(R.id.et_loss).setText((price / 2).toString())
        add.requireViewById<View>(R.id.tv_confirm).performClick()
        waitFor("the stop order list") { shadowOf(add).peekNextStartedActivity() != null }
        val stops = Robolectric.buildActivity(StopProfitLossActivity::class.java, shadowOf(add).nextStartedActivity).setup().get()
        val waiting = { (stops.supportFragmentManager.findFragmentByTag("f0") as? StopProfitLossFragment)?.binding?.rvPosition?.bindView?.rv?.adapter as? StopOrderAdapter }
        waitFor("the profit and loss rows") { waiting()?.data?.size == 2 }
        // One row per trigger, with 0.0 for the other: at price 100 the rows are (200.0, 0.0) and
        // (0.0, 50.0).
        assertEquals(listOf(price * 2 to 0.0, 0.0 to price / 2), waiting()!!.data.map { it.triggerProfitPrice to it.triggerLossPrice })
    }
}

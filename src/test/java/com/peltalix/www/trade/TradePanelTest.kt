/*
 * Drives the panel's keypad through a PriceKeypadListener built on the current trade, presses
 * buttons on trade.binding, and checks the text shown, the trade log in Hawk and the caches. price
 * builds a price a whole number of ticks away from the last quote, and type enters it along with a
 * lot count. The tests compute their expected values with the same BigDecimal arithmetic.
 */
package com.peltalix.www.trade

import android.os.Looper
import com.orhanobut.hawk.Hawk
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.app.PositionCache
import com.peltalix.www.app.Trade3000Cache
import com.peltalix.www.bean.TradeLogBean
import com.peltalix.www.fragment.PriceKeypadListener
import com.peltalix.www.waitFor
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The trade panel's keypad and buy button, against the stub server (confirmation off). */
@RunWith(RobolectricTestRunner::class)
class TradePanelTest : TradeTestBase() {
    /**
     * Bound to the trade of the panel that openPanel opened last, so each test must call openPanel
     * before typing.
     */
    private lateinit var keys: PriceKeypadListener

    private fun openPanel(user: String) {
        open(user)
        keys = PriceKeypadListener(trade)
    }

    /** The last price plus [ticks] ticks, as typed on the keypad. */
    private fun price(ticks: Int): String {
        val last = BigDecimal(MarketDataManager.getMarketData(code)!!.data!!.lp.toString())
        // Built from the double's text, so BigDecimal keeps the short decimal form: lp 3512.0,
        // tickSize "0.5", 20 ticks and precisions 1 give 3522.0; setScale without a rounding mode
        // needs the result to fit in precisions places.
        return last.add(BigDecimal(bean.tickSize).multiply(BigDecimal(ticks))).setScale(bean.precisions).toPlainString()
    }

    /** Types [price] into the price box and [lots] into the lots box through the panel's keypad. */
    private fun type(price: String, lots: String) {
        trade.binding.i3.performClick()
        price.forEach { keys.onDigitEntered(it.toString()) }
        trade.binding.t3.performClick()
        repeat(trade.lotsBuilder.length) { keys.onBackspace() }
        lots.forEach { keys.onDigitEntered(it.toString()) }
    }

    @Test
    fun thePanelOpenedOnItsOwnPageFollowsTheQuotes() {
        openPanel("panel-quotes")
        // Joins X2 and Y2, so a change in either one ends the wait below.
        val shown = { trade.binding.X2.text.toString() + " " + trade.binding.Y2.text }
        val first = shown()
        waitFor("the next quote on the panel") { shown() != first }
    }

    @Test
    fun limitBuyIsSentWithTheTypedPriceAndLotsAndThePositionComesBack() {
        openPanel("panel-buyer")
        val price = price(20)
        type(price, "2")
        trade.binding.M2.performClick()
        waitFor("the position") { PositionCache.getPositions().any { it.contractCode == bean.contractCode && it.volume == "2" } }
        waitFor("the panel's held position") { trade.isPositionHeld }
        val log = Hawk.get<List<TradeLogBean>>("tradeLog_panel-buyer").single().log
        // The log keeps the price as a double's text, so a typed "3522.50" is logged as "3522.5".
        assertEquals(price.toDouble().toString(), log.tradePrice)
        assertEquals("2", log.volume)
        assertEquals(bean.contractCode, log.contractCode)
    }

    @Test
    fun buyWithZeroLotsOrATypedPriceThatIsNoNumberIsRefusedAndSendsNothing() {
        openPanel("panel-zero")
        type(price(20), "0")
        trade.binding.M2.performClick()
        assertEquals("T4", ShadowToast.getTextOfLatestToast())
        trade.binding.i3.performClick()
        keys.setPriceToLimit()
        // A lone point after setPriceToLimit gives a price that is no number, refused with a toast
        // other than the one for zero lots.
        type(".", "1") // a point typed over the label
        trade.binding.M2.performClick()
        assertEquals("V4", ShadowToast.getTextOfLatestToast())
        // About a second of sleeping and idling gives any order that was sent time to reach the
        // log and Trade3000Cache, so the checks below that nothing arrived mean something.
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertNull(Hawk.get<List<TradeLogBean>>("tradeLog_panel-zero"))
        assertTrue(Trade3000Cache.getList("panel-zero").isEmpty())
    }

    @Test
    fun keypadPlusAndMinusStepThePriceByOneTick() {
        openPanel("panel-keys")
        val price = price(0)
        type(price, "1")
        trade.binding.i3.performClick()
        keys.increaseValue()
        // A typed price steps up by exactly one tick: 3512.0 with tickSize 0.5 gives 3512.5.
        assertEquals(price.toBigDecimal().add(BigDecimal(bean.tickSize)).setScale(bean.precisions).toPlainString(), trade.binding.h3.text.toString())
        assertEquals(7, trade.priceType)

        val tick = BigDecimal(bean.tickSize)
        // The expected text a number of ticks from trade.lastPrice: with 3512.0 and 0.5, last(1)
        // is 3512.5 and last(-1) is 3511.5.
        val last = { ticks: Int -> BigDecimal(trade.lastPrice.toString()).add(tick.multiply(BigDecimal(ticks))).setScale(bean.precisions).toPlainString() }
        repeat(trade.priceBuilder.length) { keys.onBackspace() }
        keys.increaseValue() // an empty price steps from the last price
        assertEquals(last(1), trade.binding.h3.text.toString())
        repeat(trade.priceBuilder.length) { keys.onBackspace() }
        keys.decreaseValue()
        assertEquals(last(-1), trade.binding.h3.text.toString())
        keys.fillLastPrice()
        keys.onBackspace() // a label stays, and so does its price mode
        assertEquals(1, trade.priceType)
        keys.increaseValue()
        assertEquals(last(1), trade.binding.h3.text.toString())
        keys.fillBestBid()
        keys.onDigitEntered("7") // a digit typed over a one-letter label starts a new price
        assertEquals("7", trade.binding.h3.text.toString())
    }
}

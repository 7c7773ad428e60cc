/*
 * Keeps a working price apart from the line, seeded from the selected line each time the popup
 * starts showing. Up and down move only that working price and report it. Save reports the line
 * together with the distance moved. The line itself is never changed here, and every button needs
 * a selected line at click time.
 */
package com.peltalix.www.popwindow

import android.content.Context
import android.view.View
import com.github.chart.entities.OrderEntity
import com.peltalix.www.R
import com.peltalix.www.view.chart.KLineView
import razerdp.basepopup.BasePopupWindow

/** Stop-loss tools for the selected stop line: move its price by ticks, save the move or cancel the stop. */
class DrawStopLossPopWindow(context: Context, private val chart: KLineView) : BasePopupWindow(context) {
    interface Listener {
        fun modifyStopPrice(centerPrice: Double)
        fun onStopLossChanged(entity: OrderEntity, distance: Double)
        fun onStopLossCancel(entity: OrderEntity)
    }

    var listener: Listener? = null

    /** One price step, the contract's tick size. */
    var tickSize = 1.0

    /** The price the line is moved to; taken from the line when the popup opens. */
    private var price = 0.0

    init {
        setContentView(R.layout.pop_draw_stop_loss)
        onLine(R.id.stop_price_up) { price += tickSize; listener?.modifyStopPrice(price) }
        onLine(R.id.stop_price_down) { price -= tickSize; listener?.modifyStopPrice(price) }
        // E.g. a line at 100.0 with tick 0.5 and two up clicks gives price 101.0 and a reported
        // distance of 1.0.
        onLine(R.id.stop_save) { listener?.onStopLossChanged(it, price - it.price) }
        onLine(R.id.stop_cancel) { listener?.onStopLossCancel(it) }
    }

    override fun onShowing() {
        // Without a selection the working price is 0.0, but then the buttons do nothing anyway.
        price = chart.selectedLine?.price ?: 0.0
    }

    /**
     * Ties a button to an action on the selected line; a click does nothing when there is none.
     */
    private fun onLine(id: Int, action: (OrderEntity) -> Unit) =
        findViewById<View>(id).setOnClickListener { chart.selectedLine?.let(action) }
}

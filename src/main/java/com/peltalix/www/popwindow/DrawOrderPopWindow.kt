/*
 * Every button except append acts on the chart's selected line, read at click time. Price and
 * volume buttons change that OrderEntity in place and then report it, so the chart and the
 * listener share the same object. Without a selected line those buttons do nothing.
 */
package com.peltalix.www.popwindow

import android.content.Context
import android.view.View
import com.github.chart.entities.OrderEntity
import com.peltalix.www.R
import com.peltalix.www.view.chart.KLineView
import razerdp.basepopup.BasePopupWindow

/** Order drawing tools: append a limit-order line, move its price and volume, send or cancel it. */
class DrawOrderPopWindow(context: Context, private val chart: KLineView) : BasePopupWindow(context) {
    interface Listener {
        fun onAppendOrderClick()
        fun onOrderClick(position: OrderEntity)
        fun onOrderCancel(entity: OrderEntity)
        fun onDragPrice(entity: OrderEntity)
        fun onDragVolume(entity: OrderEntity)
    }

    var listener: Listener? = null

    /** One price step, the contract's tick size. */
    var tickSize = 1.0

    init {
        setContentView(R.layout.pop_draw_order)
        findViewById<View>(R.id.order_append).setOnClickListener { listener?.onAppendOrderClick() }
        // One click moves the price by one tick, e.g. 3500.0 with tick 0.2 becomes 3500.2. The
        // change is applied even when no listener is set.
        onLine(R.id.order_price_up) { it.price += tickSize; listener?.onDragPrice(it) }
        onLine(R.id.order_price_down) { it.price -= tickSize; listener?.onDragPrice(it) }
        onLine(R.id.order_volume_up) { it.volume += 1; listener?.onDragVolume(it) }
        // Volume never drops below 1 here; at 1 the listener is still told, with the volume
        // unchanged.
        onLine(R.id.order_volume_down) { if (it.volume > 1) it.volume -= 1; listener?.onDragVolume(it) }
        // Send and cancel only hand over the line; they change nothing on it.
        onLine(R.id.order_send) { listener?.onOrderClick(it) }
        onLine(R.id.order_cancel_line) { listener?.onOrderCancel(it) }
    }

    /** The line controls act on the line the chart has drawn or selected, and do nothing without one. */
    private fun onLine(id: Int, action: (OrderEntity) -> Unit) =
        findViewById<View>(id).setOnClickListener { chart.selectedLine?.let(action) }
}

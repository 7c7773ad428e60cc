/*
 * Add needs no line. Save and delete read the chart's selected line at click time and do nothing
 * without one, and no click does anything while no listener is set.
 */
package com.peltalix.www.popwindow

import android.content.Context
import android.view.View
import com.github.chart.entities.OrderEntity
import com.peltalix.www.R
import com.peltalix.www.view.chart.KLineView
import razerdp.basepopup.BasePopupWindow

/** Warning tools: add a warning line, save the drawn or selected one at its price, or delete it. */
class WarningDrawPopWindow(context: Context, private val chart: KLineView) : BasePopupWindow(context) {
    interface WarningDrawListener {
        fun onWarnAdd()
        fun onOrderModify(entity: OrderEntity)
        fun onOrderCancel(entity: OrderEntity)
    }

    var listener: WarningDrawListener? = null

    init {
        setContentView(R.layout.pop_warning_draw)
        findViewById<View>(R.id.warn_add).setOnClickListener { listener?.onWarnAdd() }
        // The line is passed as it is on the chart, so its current price is what gets saved.
        findViewById<View>(R.id.warn_save).setOnClickListener { chart.selectedLine?.let { listener?.onOrderModify(it) } }
        findViewById<View>(R.id.warn_delete).setOnClickListener { chart.selectedLine?.let { listener?.onOrderCancel(it) } }
    }
}

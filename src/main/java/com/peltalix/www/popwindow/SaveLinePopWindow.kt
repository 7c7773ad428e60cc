/*
 * Rebuilds one row per chart line each time the popup starts showing, so the list reflects the
 * lines at that moment. Each row keeps its own line, and the listener is read at click time.
 */
package com.peltalix.www.popwindow

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.github.chart.entities.OrderEntity
import com.peltalix.www.R
import com.peltalix.www.view.chart.KLineView
import razerdp.basepopup.BasePopupWindow

/** Lists the chart's saved lines: a tap selects a line, a long press opens its tool (warning, order, stop). */
class SaveLinePopWindow(context: Context, private val chart: KLineView) : BasePopupWindow(context) {
    interface Listener {
        fun onSaveLineSelect(position: OrderEntity)
        fun onSaveLineTagAction(position: OrderEntity)
    }

    var listener: Listener? = null

    init {
        setContentView(R.layout.pop_save_line)
    }

    override fun onShowing() {
        val list = findViewById<LinearLayout>(R.id.save_line_list)
        // Clears the rows from the previous opening.
        list.removeAllViews()
        chart.lines.forEach { line ->
            list.addView(TextView(context).apply {
                // The row text is the line's tag, direction and price, separated by spaces.
                text = "${line.tag} ${line.direction} ${line.price}"
                setPadding(12, 12, 12, 12)
                setOnClickListener { listener?.onSaveLineSelect(line) }
                // Returning true consumes the long press, so the tap action does not also fire.
                setOnLongClickListener { listener?.onSaveLineTagAction(line); true }
            })
        }
    }
}

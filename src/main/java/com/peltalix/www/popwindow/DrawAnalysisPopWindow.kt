/*
 * Maps each button id to an action on the listener. A click while no listener is set does nothing
 * and does not advance the style counters, because the counter step sits inside the action. Delete
 * and delete-point read the chart's selected drawing at click time and send nothing without one.
 * The lock and style buttons keep their own state in locked and steps, so their choices persist
 * while the popup lives.
 */
package com.peltalix.www.popwindow

import android.content.Context
import android.view.View
import com.peltalix.www.R
import com.peltalix.www.view.chart.KLineView
import razerdp.basepopup.BasePopupWindow

/**
 * Analysis drawing tools: draw, save, delete and clear analysis lines and set their style. Delete acts on the
 * drawing (or point) the chart has selected; width, colour, dash, price position and path type step through their choices.
 */
class DrawAnalysisPopWindow(context: Context, private val chart: KLineView) : BasePopupWindow(context) {
    interface Listener {
        fun updatePricePosition(i: Int)
        fun updatePathType(i: Int)
        fun onBrokenLineCreate()
        fun enterAnalysis(type: String)
        fun deleteAnalysisLine(id: String)
        fun deleteAnalysisLinePoint(id: String)
        fun clearAnalysisLines()
        fun saveAnalysisLine()
        fun changeAnalysisLine(active: Boolean)
        fun updateAnalysisWidth(width: Int)
        fun updateAnalysisColor(rgb: String)
        fun updateAnalysisGolds()
        fun updateAnalysisPathEffect(tag: Int)
    }

    var listener: Listener? = null
    /** Per style control, how many times it was stepped. */
    private val steps = IntArray(5)
    /**
     * Flipped before it is reported, so the first lock click reports true.
     */
    private var locked = false
    /**
     * The colours the colour button cycles through.
     */
    private val colors = listOf("#1E88E5", "#E53935", "#43A047", "#FB8C00")

    init {
        setContentView(R.layout.pop_draw_analysis)
        // Each counter steps before use. Width gives 2, 3, 4, 1, 2 and so on. Colour starts at
        // index 1, so the first click gives "#E53935" and the fourth returns to "#1E88E5". Dash
        // alternates 1, 0. Price position and path type give 1, 2, 0. Delete sends the line's
        // priceTag when it has one, else its id.
        mapOf<Int, (Listener) -> Unit>(
            R.id.analysis_draw_line to { it.enterAnalysis("line") },
            R.id.analysis_broken_line to { it.onBrokenLineCreate() },
            R.id.analysis_save to { it.saveAnalysisLine() },
            R.id.analysis_delete to { l -> chart.selectedLine?.let { l.deleteAnalysisLine(it.priceTag ?: it.id) } },
            R.id.analysis_delete_point to { l -> chart.selectedLine?.let { l.deleteAnalysisLinePoint(it.id) } },
            R.id.analysis_clear to { it.clearAnalysisLines() },
            R.id.analysis_lock to { locked = !locked; it.changeAnalysisLine(locked) },
            R.id.analysis_width to { it.updateAnalysisWidth(++steps[0] % 4 + 1) },
            R.id.analysis_color to { it.updateAnalysisColor(colors[++steps[1] % colors.size]) },
            R.id.analysis_golds to { it.updateAnalysisGolds() },
            R.id.analysis_dashed to { it.updateAnalysisPathEffect(++steps[2] % 2) },
            R.id.analysis_price_position to { it.updatePricePosition(++steps[3] % 3) },
            R.id.analysis_path_type to { it.updatePathType(++steps[4] % 3) },
        ).forEach { (id, action) -> findViewById<View>(id).setOnClickListener { listener?.let(action) } }
    }
}

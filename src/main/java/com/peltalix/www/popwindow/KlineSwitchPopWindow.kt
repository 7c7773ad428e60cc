/*
 * Rebuilds its rows on every show, so the rows always match the chart the popup was opened for.
 * Main-chart rows for chart type, range and the hide, clear and close actions report through
 * OnPopWindowClickListener with an id and a value, and leave the popup open. The period, index,
 * main-line and grid rows dismiss first, then call KlineSwitchListener. Any child index other than
 * 0 gets the sub-chart rows, and that index is passed on.
 */
package com.peltalix.www.popwindow

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.peltalix.www.R
import com.peltalix.www.app.AppSettings
import com.peltalix.www.bean.CommonIndexBean
import com.peltalix.www.bean.KlinePeriodBean
import razerdp.basepopup.BasePopupWindow

/**
 * Chart settings popup: one row per action. The main chart (child 0) gets the chart type, range, period,
 * main-line and drawing rows; a sub chart (2 or 4) gets its index rows.
 */
class KlineSwitchPopWindow(
    context: Context,
    private val listener: OnPopWindowClickListener,
    private val switchListener: KlineSwitchListener,
) : BasePopupWindow(context) {

    interface OnPopWindowClickListener {
        fun onClick(id: Int, name: String)
        fun on3Click()
    }

    interface KlineSwitchListener {
        fun onPerformMainLineClick()
        fun onPerformOwnClick(threeData: CommonIndexBean?, index: Int)
        fun onGridlineClick()
        fun onClickCustomKLinePeriod(twoData: KlinePeriodBean?)
        fun onIndexOwnClick(index: Int)
        fun onClickKReviseClick(twoData: CommonIndexBean?)
        fun onShowMorePeriodsClick()
    }

    private val title: TextView
    private val items: LinearLayout

    init {
        setContentView(R.layout.pop_kline_switch)
        title = findViewById(R.id.kline_switch_title)
        items = findViewById(R.id.kline_switch_items)
    }

    /**
     * Sets the base popup's offsets, used the next time it is shown.
     */
    fun setOffset(x: Int, y: Int) {
        offsetX = x
        offsetY = y
    }

    /**
     * Rows are plain TextViews whose padding is in pixels, not dp.
     */
    private fun row(text: String, action: () -> Unit) {
        items.addView(TextView(context).apply {
            this.text = text
            setPadding(24, 16, 24, 16)
            setOnClickListener { action() }
        })
    }

    private fun text(id: Int) = context.getString(id)

    fun show(title: String, childIndex: Int) {
        this.title.text = title
        // Without this each show would add its rows again below the old ones.
        items.removeAllViews()
        if (childIndex == 0) {
            // The chart type goes as text: "0" for candles, "1" for a line.
            row(text(R.string.kline_candle)) { listener.onClick(KLINE_TYPE_CLICK_ID, "0") }
            row(text(R.string.kline_line)) { listener.onClick(KLINE_TYPE_CLICK_ID, "1") }
            // The range rows send their bar count as the value, e.g. "60".
            listOf("30", "60", "120").forEach { size -> row(size) { listener.onClick(VISION_CLICK_ID, size) } }
            // When AppSettings has no period list, no period rows are added.
            AppSettings.getPeriodList()?.forEach { period ->
                row(period.name) { dismiss(); switchListener.onClickCustomKLinePeriod(period) }
            }
            row(text(R.string.more_periods)) { dismiss(); switchListener.onShowMorePeriodsClick() }
            // Each name in the resource array is wrapped in a new CommonIndexBean.
            context.resources.getStringArray(R.array.kline_main_indexes).forEach { name ->
                row(name) { dismiss(); switchListener.onClickKReviseClick(CommonIndexBean(name)) }
            }
            row(text(R.string.main_index)) { dismiss(); switchListener.onPerformMainLineClick() }
            row(text(R.string.grid_line)) { dismiss(); switchListener.onGridlineClick() }
            // These rows send the displayed text as the value and keep the popup open.
            row(text(R.string.hide_top)) { listener.onClick(HIDE_TOP_CLICK_ID, text(R.string.hide_top)) }
            row(text(R.string.hide_project_line)) { listener.onClick(HIDE_PROJECTLINE_CLICK_ID, text(R.string.hide_project_line)) }
            // Clear and close send an empty value; only the id matters.
            row(text(R.string.clear_chart)) { listener.onClick(CLEAR_CHART_CLICK_ID, "") }
            row(text(R.string.close_analysis)) { listener.onClick(CLOSE_HIS_CLICK_ID, "") }
        } else {
            // The same childIndex, 2 or 4, goes to every sub-chart callback so the listener knows
            // which chart to change.
            context.resources.getStringArray(R.array.kline_sub_indexes).forEach { name ->
                row(name) { dismiss(); switchListener.onPerformOwnClick(CommonIndexBean(name), childIndex) }
            }
            row(text(R.string.index_settings)) { dismiss(); switchListener.onIndexOwnClick(childIndex) }
        }
        showPopupWindow()
    }

    /**
     * The ids a caller's onClick tells the main-chart actions apart by.
     */
    companion object {
        const val KLINE_TYPE_CLICK_ID = 1
        const val VISION_CLICK_ID = 2
        const val CLEAR_CHART_CLICK_ID = 3
        const val HIDE_TOP_CLICK_ID = 4
        const val HIDE_PROJECTLINE_CLICK_ID = 5
        const val CLOSE_HIS_CLICK_ID = 6
    }
}

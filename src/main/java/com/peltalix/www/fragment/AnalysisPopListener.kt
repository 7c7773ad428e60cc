/*
 * Every callback here makes at most one chart call and passes its argument on unchanged. Some
 * chart methods go by other names, such as lockAnalysisLine for changeAnalysisLine and
 * updateGoldRatio for updateAnalysisGolds.
 */
package com.peltalix.www.fragment

import com.peltalix.www.popwindow.DrawAnalysisPopWindow

/**
 * Forwards drawing-analysis popup events to the fragment's chart, reading binding on each call so
 * the current chart is used.
 */
class AnalysisPopListener(private val fragment: HoldingFragment) : DrawAnalysisPopWindow.Listener {
    override fun updatePricePosition(i: Int) {
        fragment.binding.chart.updatePricePosition(i)
    }

    override fun updatePathType(i: Int) {
        fragment.binding.chart.updateAnalysisPathType(i)
    }

    override fun onBrokenLineCreate() {
        fragment.binding.chart.onBrokenLineCreate()
    }

    override fun enterAnalysis(type: String) {
        // Entering analysis needs the fragment's exchange bean; when it is null the call returns
        // without touching the chart.
        val bean = fragment.exchangeBean ?: return
        fragment.binding.chart.enterAnalysis(type, exchangeBean = bean)
    }

    override fun deleteAnalysisLine(id: String) {
        fragment.binding.chart.deleteAnalysisLine(id)
    }

    override fun deleteAnalysisLinePoint(id: String) {
        fragment.binding.chart.deleteAnalysisLinePoint(id)
    }

    override fun clearAnalysisLines() {
        fragment.binding.chart.deleteAnalysisLine("")
    }

    override fun saveAnalysisLine() {
        fragment.binding.chart.saveAnalysisLine()
    }

    /**
     * The active flag is handed to lockAnalysisLine unchanged.
     */
    override fun changeAnalysisLine(active: Boolean) {
        fragment.binding.chart.lockAnalysisLine(active)
    }

    override fun updateAnalysisWidth(width: Int) {
        fragment.binding.chart.updateAnalysisWidth(width)
    }

    override fun updateAnalysisColor(rgb: String) {
        fragment.binding.chart.updateAnalysisColor(rgb)
    }

    /**
     * AnalysisDismissListener also asks for a gold update, through the fragment listener, when the
     * popup closes.
     */
    override fun updateAnalysisGolds() {
        fragment.binding.chart.updateGoldRatio()
    }

    override fun updateAnalysisPathEffect(tag: Int) {
        fragment.binding.chart.updateAnalysisPathEffectTag(tag)
    }
}

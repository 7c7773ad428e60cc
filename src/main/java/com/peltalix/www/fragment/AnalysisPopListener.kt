package com.peltalix.www.fragment

import com.peltalix.www.popwindow.DrawAnalysisPopWindow

/**
 * Forwards drawing-analysis popup events to the fragment's chart, reading bindView on each call so
 * the current chart is used.
 */
class AnalysisPopListener(private val fragment: HoldingFragment) : DrawAnalysisPopWindow.Listener {
    override fun updatePricePosition(i: Int) {
        fragment.bindView.chart.updatePricePosition(i)
    }

    override fun updatePathType(i: Int) {
        fragment.bindView.chart.updateAnalysisPathType(i)
    }

    override fun onBrokenLineCreate() {
        fragment.bindView.chart.onBrokenLineCreate()
    }

    override fun enterAnalysis(type: String) {
        // With no exchangeBean selected, entering analysis is silently ignored.
        val bean = fragment.exchangeBean ?: return
        fragment.bindView.chart.enterAnalysis(type, exchangeBean = bean)
    }

    override fun deleteAnalysisLine(id: String) {
        fragment.bindView.chart.deleteAnalysisLine(id)
    }

    override fun deleteAnalysisLinePoint(id: String) {
        fragment.bindView.chart.deleteAnalysisLinePoint(id)
    }

    override fun clearAnalysisLines() {
        // Clearing reuses deleteAnalysisLine with an empty id instead of a separate chart call.
        fragment.bindView.chart.deleteAnalysisLine("")
    }

    override fun saveAnalysisLine() {
        fragment.bindView.chart.saveAnalysisLine()
    }

    override fun changeAnalysisLine(active: Boolean) {
        fragment.bindView.chart.lockAnalysisLine(active)
    }

    override fun updateAnalysisWidth(width: Int) {
        fragment.bindView.chart.updateAnalysisWidth(width)
    }

    override fun updateAnalysisColor(rgb: String) {
        fragment.bindView.chart.updateAnalysisColor(rgb)
    }

    override fun updateAnalysisGolds() {
        fragment.bindView.chart.updateGoldRatio()
    }

    override fun updateAnalysisPathEffect(tag: Int) {
        fragment.bindView.chart.updateAnalysisPathEffectTag(tag)
    }
}

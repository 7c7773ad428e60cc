/*
 * On popup dismissal, notifies the fragment listener's gold update, then exits chart draw mode.
 */
package com.peltalix.www.fragment

import razerdp.basepopup.BasePopupWindow

class AnalysisDismissListener(private val fragment: HoldingFragment) : BasePopupWindow.OnDismissListener() {
    override fun onDismiss() {
        fragment.listener?.updateAnalysisGolds()
        fragment.binding.chart.exitDrawModel()
    }
}

/*
 * On stop-loss popup dismissal, requests a stop-loss update, calls updateOrderState with true and
 * "3004", cancels an active refresh job, then exits draw mode.
 */
package com.peltalix.www.fragment

import razerdp.basepopup.BasePopupWindow

class StopLossDismissListener(private val fragment: HoldingFragment) : BasePopupWindow.OnDismissListener() {
    override fun onDismiss() {
        fragment.listener?.updateStopLoss()
        fragment.updateOrderState(true, "3004")
        if (fragment.refreshJob?.isActive == true) {
            fragment.refreshJob?.cancel()
        }
        fragment.binding.chart.exitDrawModel()
    }
}

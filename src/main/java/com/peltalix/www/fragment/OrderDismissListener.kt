/*
 * On order popup dismissal, notifies the listener, calls updateOrderState with true and "3003",
 * cancels an active refresh job, then exits draw mode.
 */
package com.peltalix.www.fragment

import razerdp.basepopup.BasePopupWindow

class OrderDismissListener(private val fragment: HoldingFragment) : BasePopupWindow.OnDismissListener() {
    override fun onDismiss() {
        fragment.listener?.updateAppendOrder()
        fragment.updateOrderState(true, "3003")
        if (fragment.refreshJob?.isActive == true) {
            fragment.refreshJob?.cancel()
        }
        fragment.binding.chart.exitDrawModel()
    }
}

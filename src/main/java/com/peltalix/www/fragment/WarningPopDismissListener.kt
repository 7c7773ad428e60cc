/*
 * When the warning pop-up closes, this notifies the fragment's listener and refreshes the page
 * with tag "Warning". It then cancels the warning job if it is still active and takes the chart
 * out of drawing mode.
 */
package com.peltalix.www.fragment

import razerdp.basepopup.BasePopupWindow

/**
 * 预警弹窗关闭监听器，负责处理页面刷新、协程取消和绘图模式退出。
 */
class WarningPopDismissListener(private val fragment: HoldingFragment) : BasePopupWindow.OnDismissListener() {

    override fun onDismiss() {
        fragment.listener?.onClosed()
        fragment.refreshPage(true, "Warning")

        val warnJob = fragment.warnJob
        if (warnJob != null && warnJob.isActive) {
            warnJob.cancel()
        }

        fragment.binding.chart.exitDrawModel()
    }
}

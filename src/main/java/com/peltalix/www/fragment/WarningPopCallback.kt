/*
 * Passes the warning pop-up's actions to the holding fragment. Adding draws a warning on its
 * chart, while modify and cancel go to the fragment's handlers.
 */
package com.peltalix.www.fragment

import com.github.chart.entities.OrderEntity
import com.peltalix.www.popwindow.WarningDrawPopWindow
import com.peltalix.www.utils.DrawMarkUtils

/**
 * WarningDrawPopWindow 回调委托类，负责处理预警弹窗中的添加、修改和取消操作。
 */
class WarningPopCallback(private val fragment: HoldingFragment) : WarningDrawPopWindow.WarningDrawListener {

    override fun onWarnAdd() {
        // The mark comes from the contract code, which is null when exchangeBean is null.
        fragment.binding.chart.addWarn(mark = DrawMarkUtils.markFor(fragment.exchangeBean?.contractCode))
    }

    override fun onOrderModify(entity: OrderEntity) {
        fragment.handleOrderModify(entity)
    }

    override fun onOrderCancel(entity: OrderEntity) {
        fragment.handleOrderCancel(entity)
    }
}

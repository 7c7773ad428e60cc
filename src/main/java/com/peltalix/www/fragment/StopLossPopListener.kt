/*
 * The center price goes to the chart's modifyStop; change and cancel events reach the fragment's
 * stopLossOrder, with the distance, and cancelStopLoss.
 */
package com.peltalix.www.fragment

import com.github.chart.entities.OrderEntity
import com.peltalix.www.popwindow.DrawStopLossPopWindow

class StopLossPopListener(private val fragment: HoldingFragment) : DrawStopLossPopWindow.Listener {
    override fun modifyStopPrice(centerPrice: Double) {
        fragment.binding.chart.modifyStop(centerPrice)
    }

    override fun onStopLossChanged(entity: OrderEntity, distance: Double) {
        fragment.stopLossOrder(entity, distance)
    }

    override fun onStopLossCancel(entity: OrderEntity) {
        fragment.cancelStopLoss(entity)
    }
}

/*
 * Routes order popup actions either to the chart, which adds or reshapes a limit order using the
 * contract's tick size, or to the fragment's edit and cancel handlers.
 */
package com.peltalix.www.fragment

import com.github.chart.entities.OrderEntity
import com.peltalix.www.popwindow.DrawOrderPopWindow
import com.peltalix.www.utils.ContractUtils

class OrderPopListener(private val fragment: HoldingFragment) : DrawOrderPopWindow.Listener {
    override fun onAppendOrderClick() {
        fragment.binding.chart.addOrder(direction = "", volume = 1.0, tickSize = ContractUtils.tickSize(fragment.exchangeBean?.contractCode))
    }

    override fun onOrderClick(position: OrderEntity) {
        fragment.editOrder(position)
    }

    override fun onOrderCancel(entity: OrderEntity) {
        fragment.cancelOrder(entity)
    }

    /**
     * Price and volume drags make the same modifyLimit call from the entity's current direction
     * and volume, so both changes reach the chart the same way.
     */
    override fun onDragPrice(entity: OrderEntity) {
        fragment.binding.chart.modifyLimit(entity.direction, entity.volume, ContractUtils.tickSize(fragment.exchangeBean?.contractCode))
    }

    override fun onDragVolume(entity: OrderEntity) {
        fragment.binding.chart.modifyLimit(entity.direction, entity.volume, ContractUtils.tickSize(fragment.exchangeBean?.contractCode))
    }
}

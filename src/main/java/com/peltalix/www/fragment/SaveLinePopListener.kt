/*
 * Selecting a saved line stores its tag on the fragment and selects it on the chart; a tag action
 * dispatches to the fragment by tag.
 */
package com.peltalix.www.fragment

import com.github.chart.entities.OrderEntity
import com.peltalix.www.popwindow.SaveLinePopWindow

class SaveLinePopListener(private val fragment: HoldingFragment) : SaveLinePopWindow.Listener {
    override fun onSaveLineSelect(position: OrderEntity) {
        fragment.selectedTag = position.tag
        fragment.binding.chart.setSelect(position)
    }

    override fun onSaveLineTagAction(position: OrderEntity) {
        // Tags 3003 and 3004 match those the order and stop-loss dismiss listeners use; unlisted
        // tags are ignored.
        when (position.tag) {
            "Warning" -> {
                fragment.handleOrderModify(position)
            }
            "3003" -> {
                fragment.editOrder(position)
            }
            "3004" -> {
                fragment.stopLossOrder(position)
            }
            else -> {
            }
        }
    }
}

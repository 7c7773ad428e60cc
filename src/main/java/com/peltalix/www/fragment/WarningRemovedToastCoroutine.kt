/*
 * Ends the order item's loading state, then shows a short warning-removed toast.
 */
package com.peltalix.www.fragment

import android.widget.Toast
import com.github.chart.entities.OrderEntity
import com.peltalix.www.R

internal class WarningRemovedToastCoroutine(
    private val fragment: OrdersFragment,
    private val entity: OrderEntity
) {
    suspend operator fun invoke() {
        // The list item is picked by the order's tag, not its id.
        fragment.setItemLoading(false, entity.tag)
        Toast.makeText(
            fragment.mContext,
            fragment.getString(R.string.warning_removed),
            Toast.LENGTH_SHORT
        ).show()
    }
}

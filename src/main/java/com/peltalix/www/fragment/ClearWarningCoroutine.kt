/*
 * Clears the warning tied to an order from WarningStore for the logged-in account. The order's
 * priceTag decides whether the up or down price threshold is cleared. If no stored warning
 * matches, nothing changes and no toast is shown.
 */
package com.peltalix.www.fragment

import com.github.chart.entities.OrderEntity
import com.peltalix.www.R
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.WarningStore
import com.peltalix.www.bean.WarningBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClearWarningCoroutine(
    private val entity: OrderEntity,
    private val fragment: OrdersFragment
) {
    suspend operator fun invoke() {
        // Only the current account's warnings are searched, and the break keeps the first match.
        val values = WarningStore.getList(LoginCache.getAccount())
        var warnBean: WarningBean? = null
        for (item in values) {
            if (item.warnId == entity.id) {
                warnBean = item
                break
            }
        }
        if (warnBean != null) {
            // The whole warning is removed once no other threshold is left, otherwise only this price is cleared
            if (entity.priceTag == fragment.getString(R.string.warning_up_price_tag)) {
                // 0.0 marks an unset threshold: clearing the up price while down price and both
                // gains are 0.0 removes the whole entry.
                if (warnBean.warningDownPrice == 0.0
                    && warnBean.warningUpGain == 0.0
                    && warnBean.warningDownGain == 0.0
                ) {
                    WarningStore.remove(entity.id)
                } else {
                    warnBean.warningUpPrice = 0.0
                    // It is saved under its warnId, which equals entity.id from the match above.
                    WarningStore.save(warnBean.warnId, warnBean)
                }
            } else {
                if (warnBean.warningUpPrice == 0.0
                    && warnBean.warningUpGain == 0.0
                    && warnBean.warningDownGain == 0.0
                ) {
                    WarningStore.remove(entity.id)
                } else {
                    warnBean.warningDownPrice = 0.0
                    WarningStore.save(warnBean.warnId, warnBean)
                }
            }
            // The toast follows both a full removal and a partial clear.
            withContext(Dispatchers.Main) {
                WarningRemovedToastCoroutine(fragment, entity).invoke()
            }
        }
    }
}

/*
 * Passes order lookups straight to Trade3000Cache for the given account.
 */
package com.peltalix.www.app

import com.peltalix.www.bean.Trade3000Bean

/** Order lookups for the order screens. */
object TradeDataManager {
    fun getOrders(account: String): List<Trade3000Bean> = Trade3000Cache.getList(account)
}

package com.peltalix.www.app

/** Second entry to the trade caches. */
object AppCache2 {
    object OrderCache {
        fun getOrderList() = com.peltalix.www.app.OrderCache.getList()
    }
}

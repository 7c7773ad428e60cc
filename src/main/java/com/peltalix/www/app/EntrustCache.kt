/*
 * Reads, merges and writes the current account's entrusts through AppStore on every call. The list
 * itself persists; only the merger's paging state lives in memory.
 */
package com.peltalix.www.app

import com.peltalix.www.bean.Trade3003Bean
import com.peltalix.www.bean.TradePushBean

/** The current account's entrusted orders (3003), stored in AppStore. */
object EntrustCache {
    private val merger = PushMerger()

    fun getList(): List<Trade3003Bean> = AppStore.load(LoginCache.getAccount())
    fun setList(list: List<Trade3003Bean>) = AppStore.put(LoginCache.getAccount(), list)
    fun update(push: TradePushBean<out List<Trade3003Bean>>) = setList(merger.merge(getList(), push))
}

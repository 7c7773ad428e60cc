/*
 * Keeps filled trades per account in memory. getTrades returns the live list and, for an unknown
 * account, first creates and stores an empty one. setList and update replace the current account's
 * list with a copy.
 */
package com.peltalix.www.app

import com.peltalix.www.bean.Trade3002Bean
import com.peltalix.www.bean.TradePushBean
import java.util.concurrent.ConcurrentHashMap

/** Filled trades (3002) per account, as the trade socket pushes them for the logged-in one. */
object TradeRepository {
    private val merger = PushMerger()
    private val trades = ConcurrentHashMap<String, MutableList<Trade3002Bean>>()

    fun getTrades(account: String): MutableList<Trade3002Bean> = trades.getOrPut(account) { mutableListOf() }
    fun setList(list: List<Trade3002Bean>) { trades[LoginCache.getAccount()] = list.toMutableList() }
    fun update(push: TradePushBean<out List<Trade3002Bean>>) = setList(merger.merge(getTrades(LoginCache.getAccount()), push))
}

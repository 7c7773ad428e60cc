/*
 * Keeps stop orders in memory only. setList copies the given list, and update rebuilds it through
 * the merger so that paged pushes join into one list.
 */
package com.peltalix.www.app

import com.peltalix.www.bean.Trade3004Bean
import com.peltalix.www.bean.TradePushBean

/** The account's stop profit / loss orders as the trade socket pushes them (3004). */
object OrderCache {
    private val merger = PushMerger()
    private var orders = mutableListOf<Trade3004Bean>()

    fun getList(): List<Trade3004Bean> = orders
    fun setList(list: List<Trade3004Bean>) { orders = list.toMutableList() }
    fun update(push: TradePushBean<out List<Trade3004Bean>>) { orders = merger.merge(orders, push) }
}

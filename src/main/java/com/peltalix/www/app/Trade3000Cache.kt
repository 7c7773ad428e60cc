/*
 * Keeps conditional orders per account in a ConcurrentHashMap. Reads take any account and return
 * an empty list when it is unknown. setList and update always write to the current LoginCache
 * account, and update merges paged pushes onto its list.
 */
package com.peltalix.www.app

import com.peltalix.www.bean.Trade3000Bean
import com.peltalix.www.bean.TradePushBean
import java.util.concurrent.ConcurrentHashMap

/** Conditional orders (3000) per account, as the trade socket pushes them for the logged-in one. */
object Trade3000Cache {
    private val merger = PushMerger()
    private val orders = ConcurrentHashMap<String, MutableList<Trade3000Bean>>()

    fun getList(userName: String): List<Trade3000Bean> = orders[userName].orEmpty()
    fun setList(list: List<Trade3000Bean>) { orders[LoginCache.getAccount()] = list.toMutableList() }
    fun update(push: TradePushBean<out List<Trade3000Bean>>) = setList(merger.merge(getList(LoginCache.getAccount()), push))
}

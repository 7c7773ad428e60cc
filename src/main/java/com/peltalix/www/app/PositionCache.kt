/*
 * Holds positions in memory only. setList copies the given list, and update lets this cache's own
 * merger decide whether a push extends or replaces the list.
 */
package com.peltalix.www.app

import com.peltalix.www.bean.Trade3001Bean
import com.peltalix.www.bean.TradePushBean

/** The account's open positions as the trade socket pushes them (3001). */
object PositionCache {
    private val merger = PushMerger()
    private var positions = mutableListOf<Trade3001Bean>()

    fun getPositions(): List<Trade3001Bean> = positions
    fun setList(list: List<Trade3001Bean>) { positions = list.toMutableList() }
    fun update(push: TradePushBean<out List<Trade3001Bean>>) { positions = merger.merge(positions, push) }
}

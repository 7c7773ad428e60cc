/*
 * Holds shared screen data for the whole process, in memory only. Lists are handed out by
 * reference, so callers see and make each other's changes.
 */
package com.peltalix.www.app

import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.bean.Trade2001Bean
import com.peltalix.www.bean.Trade3001Bean
import com.peltalix.www.bean.Trade3002Bean
import com.peltalix.www.bean.TradePushBean

/** Lists shared between screens: recent ticks, grouped positions, merged trades, account funds. */
object MarketDataHolder {
    private val quoteList = mutableListOf<QuoteBean>()
    private var trade2001: TradePushBean<Trade2001Bean>? = null
    private var mergedTrades: MutableList<Trade3002Bean>? = null

    /** The positions grouped per contract and direction, as the position list shows them. */
    var positions: MutableList<Trade3001Bean>? = null

    fun getQuoteList() = quoteList

    fun getTrade2001() = trade2001
    /**
     * Wraps the bean with no serialNum and bLast false. After any call, even with null,
     * getTrade2001 returns non-null.
     */
    fun setTrade2001(bean: Trade2001Bean?) { trade2001 = TradePushBean(data = bean) }

    fun getMergedTrades() = mergedTrades
    /**
     * Keeps the caller's list itself, not a copy.
     */
    fun setMergedTrades(list: MutableList<Trade3002Bean>) { mergedTrades = list }
}

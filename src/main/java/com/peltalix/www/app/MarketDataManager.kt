/*
 * Stores the latest quote per contract code in one ConcurrentHashMap in the companion, so every
 * instance and thread shares it. Each update replaces the earlier push for that code.
 */
package com.peltalix.www.app

import com.peltalix.www.bean.MarketWsDataBean
import java.util.concurrent.ConcurrentHashMap

/** The latest quote push of each contract code. */
class MarketDataManager {
    companion object {
        private val quotes = ConcurrentHashMap<String, MarketWsDataBean>()

        fun getMarketData(code: String): MarketWsDataBean? = quotes[code]
        fun updateQuote(code: String, bean: MarketWsDataBean) { quotes[code] = bean }
    }
}

/*
 * Holds the market lists in memory for the process. Each list starts null and is replaced whole by
 * its setter. Only setContractList has a side effect: it fills AppCache for contract lookups by
 * key.
 */
package com.peltalix.www.app

import com.peltalix.www.bean.ExchangeBean

/** The market lists (watch, main, hot, per exchange) and the quote codes subscribed now. */
object ExchangeListCache {
    /**
     * Null until set; the getters return the stored list itself.
     */
    private var watchList: List<ExchangeBean>? = null
    private var contractList: List<ExchangeBean>? = null
    private var hotContractList: List<ExchangeBean>? = null
    private var exchangeList: List<ExchangeBean>? = null
    private var exchangeContractMap: Map<String?, Any?>? = null
    /**
     * Empty until setSubscribedCodes is called; the whole code string is replaced on each set.
     */
    private var subscribedCodes = ""
    private val exchangeSuffix = ""

    fun getWatchList() = watchList
    fun setWatchList(list: List<ExchangeBean>?) { watchList = list }

    fun getContractList() = contractList
    /** Also puts every contract into AppCache under contractCode + isMainConnection. */
    fun setContractList(list: List<ExchangeBean>?) {
        contractList = list
        // A null list leaves AppCache untouched. Contracts missing from the new list keep their
        // old AppCache entries. For example, contractCode "ABC" with isMainConnection 1 is stored
        // under "ABC1".
        list?.forEach { AppCache.saveContract(it.contractCode + it.isMainConnection, it) }
    }

    fun getHotContractList() = hotContractList
    fun setHotContractList(list: List<ExchangeBean>?) { hotContractList = list }

    /** Exchanges (exchangeName, exchangeId). */
    fun getExchangeList() = exchangeList
    fun setExchangeList(list: List<ExchangeBean>?) { exchangeList = list }

    /** exchangeId -> that exchange's contracts. */
    fun getExchangeContractMap() = exchangeContractMap
    fun setExchangeContractMap(map: Map<String?, Any?>?) { exchangeContractMap = map }

    fun getSubscribedCodes() = subscribedCodes
    fun setSubscribedCodes(codes: String) { subscribedCodes = codes }

    /** Codes always subscribed beside the positions' contracts: nothing names any, so none. */
    fun getExchangeSuffix() = exchangeSuffix
}

/*
 * Keeps contracts in memory, keyed by contractCode followed by isMainConnection; for example "ABC"
 * and 1 give "ABC1". An entry stays until the same key is saved again.
 */
package com.peltalix.www.app

import com.peltalix.www.bean.ExchangeBean

/** Contracts by key contractCode + isMainConnection; the cached instance is handed out. */
object AppCache {
    private val contracts = HashMap<String, ExchangeBean>()

    fun getExchange(key: String): ExchangeBean? = contracts[key]
    fun saveContract(key: String, bean: ExchangeBean) { contracts[key] = bean }
}

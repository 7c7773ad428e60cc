/*
 * Looks up contract attributes. tickSize searches the cached contract list for a matching code and
 * reads its tick text as a number. Text "0.2" gives 0.2, while a missing list, unknown code or
 * non-numeric tick gives 1.0.
 */
package com.peltalix.www.utils

import com.peltalix.www.app.ExchangeListCache
import com.peltalix.www.bean.ExchangeBean

object ContractUtils {
    /** The code the quote server knows a contract by. */
    fun getSystemCode(b: ExchangeBean): String = b.contractCode ?: ""

    /** The contract's price step, from the contract list; 1.0 for an unknown contract. */
    fun tickSize(contractCode: String?): Double =
        ExchangeListCache.getContractList()?.firstOrNull { it.contractCode == contractCode }?.tickSize?.toDoubleOrNull() ?: 1.0
}

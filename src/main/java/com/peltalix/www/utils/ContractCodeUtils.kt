package com.peltalix.www.utils

import com.peltalix.www.bean.ExchangeBean

/** Contract codes in the quote socket's subscribe form. */
object ContractCodeUtils {
    /** The contracts' codes joined by commas, e.g. "IF2412,IH2412"; beans without a code are left out. */
    fun joinContractCodes(list: List<ExchangeBean>): String = list.mapNotNull { it.contractCode }.joinToString(",")
}

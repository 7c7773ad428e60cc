/*
 * Appends by reading the account's whole log list from Hawk and writing it back one entry longer.
 */
package com.peltalix.www.app

import com.orhanobut.hawk.Hawk
import com.peltalix.www.bean.TradeLogBean

/** The trade log of each account, kept in Hawk. */
object TradeLogCache {
    fun addLog(account: String, log: TradeLogBean) {
        Hawk.put("tradeLog_$account", Hawk.get<List<TradeLogBean>>("tradeLog_$account").orEmpty() + log)
    }
}

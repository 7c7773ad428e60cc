/*
 * Parses the JSON from LoginCache.getTrade3000Data back into orders; null or blank input gives an
 * empty list.
 */
package com.peltalix.www.app

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peltalix.www.bean.Trade3000Bean

/** Reads trade lists from their JSON form. */
object TradeListParser {
    fun parseTrade3000List(raw: String?): List<Trade3000Bean> =
        if (raw.isNullOrBlank()) emptyList() else Gson().fromJson(raw, object : TypeToken<List<Trade3000Bean>>() {}.type)
}

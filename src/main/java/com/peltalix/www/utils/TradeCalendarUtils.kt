/*
 * Looks up trading days only in the Hawk cache and never waits for the network: a miss starts a
 * background fetch, and the caller gets null until a later call finds the saved list. Days are
 * sorted by end time on every lookup, and loading keeps at most one fetch per product code in
 * flight.
 */
package com.peltalix.www.utils

import com.google.gson.reflect.TypeToken
import com.orhanobut.hawk.Hawk
import com.peltalix.www.app.AppSettings
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.TradeCalendarBean
import com.peltalix.www.http.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.Locale

/**
 * Trading days of a product, cached in Hawk under "tradeCalendar_<productCode>". A miss (nothing cached, or no
 * cached day reaches the time asked) answers null and refreshes the cache from the server (market/tradeCalendar).
 */
object TradeCalendarUtils {
    private const val PATTERN = "yyyy-MM-dd HH:mm:ss"
    /**
     * Synchronized because codes are added by callers and removed from IO threads.
     */
    private val loading = Collections.synchronizedSet(HashSet<String?>())

    private fun millis(text: String?) = DateTimeUtils.toMillis(text, PATTERN, Locale.CHINA)

    /** The trading day that ms falls in (or the next one), moved by offset trading days. */
    fun getTradeCalendar(productCode: String?, ms: Long, offset: Int): TradeCalendarBean? {
        val days = Hawk.get<List<TradeCalendarBean>>("tradeCalendar_$productCode")?.sortedBy { millis(it.endDateTime) }
        // With days ending on the 3rd and the 4th and ms on the 4th, index is 1; offset -1 then
        // gives the 3rd.
        val index = days?.indexOfFirst { millis(it.endDateTime) >= ms } ?: -1
        if (index < 0) load(productCode)
        // An offset past either end of the list answers null without refetching.
        return if (index < 0) null else days?.getOrNull(index + offset)
    }

    private fun load(productCode: String?) {
        if (!loading.add(productCode)) return
        CoroutineScope(Dispatchers.IO).launch {
            val type = object : TypeToken<HttpResult<List<TradeCalendarBean>>>() {}.type
            try {
                // Failures and a null data field leave the old cache as it was.
                runCatching { ApiClient.fetch<List<TradeCalendarBean>>(AppSettings.getRestful(), "market/tradeCalendar", mapOf("productCode" to productCode), type, false) }
                    .getOrNull()?.data?.let { Hawk.put("tradeCalendar_$productCode", ArrayList(it)) }
            } finally {
                // a failed save must not leave the product marked as loading, or it is never asked for again
                loading.remove(productCode)
            }
        }
    }

    /** Minutes traded in the day's frames: one 1-minute bar each. */
    fun getPageSize(calendar: TradeCalendarBean): Int =
        calendar.frameList.orEmpty().sumOf { ((millis(it.endDateTime) - millis(it.startDateTime)) / 60000).toInt() }
}

package com.peltalix.www.utils

import com.orhanobut.hawk.Hawk
import com.peltalix.www.bean.TradeCalendarBean
import java.util.Locale

/** Trading days of a product, as cached in Hawk under "tradeCalendar_<productCode>" (the market/tradeCalendar reply). */
object TradeCalendarUtils {
    private const val PATTERN = "yyyy-MM-dd HH:mm:ss"

    private fun millis(text: String?) = DateTimeUtils.toMillis(text, PATTERN, Locale.CHINA)

    /** The trading day that ms falls in (or the next one), moved by offset trading days; null when not cached. */
    fun getTradeCalendar(productCode: String?, ms: Long, offset: Int): TradeCalendarBean? {
        val days = Hawk.get<List<TradeCalendarBean>>("tradeCalendar_$productCode")?.sortedBy { millis(it.endDateTime) } ?: return null
        val index = days.indexOfFirst { millis(it.endDateTime) >= ms }
        return if (index < 0) null else days.getOrNull(index + offset)
    }

    /** Minutes traded in the day's frames: one 1-minute bar each. */
    fun getPageSize(calendar: TradeCalendarBean): Int =
        calendar.frameList.orEmpty().sumOf { ((millis(it.endDateTime) - millis(it.startDateTime)) / 60000).toInt() }
}

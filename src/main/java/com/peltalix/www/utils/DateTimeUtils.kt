/*
 * Converts between date text and epoch milliseconds, and aligns times to bar starts. Every call
 * builds its own SimpleDateFormat, so no formatter is shared between threads. The paired names are
 * aliases that only forward.
 */
package com.peltalix.www.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Date and time text <-> epoch milliseconds, in the device's time zone. */
object DateTimeUtils {
    /** Milliseconds of [text] read with [pattern]; 0 for a null text. */
    fun toMillis(text: String?, pattern: String, locale: Locale = Locale.getDefault()): Long =
        text?.let { SimpleDateFormat(pattern, locale).parse(it)?.time } ?: 0L
    /**
     * Text that does not fit the pattern throws SimpleDateFormat's ParseException.
     */
    fun parseTime(text: String, pattern: String, locale: Locale): Long = toMillis(text, pattern, locale)
    fun parse(text: String, pattern: String, locale: Locale): Long = toMillis(text, pattern, locale)

    fun formatMillis(ms: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))
    fun millisToString(ms: Long, pattern: String): String = formatMillis(ms, pattern)

    /** Start of the bar of [seconds] length holding [ts], bars aligned on local time (e.g. 10:07:30 -> 10:05 for 5 min). */
    fun getMergeTime(ts: Long, seconds: Int): Long {
        // Adds the zone offset so bars align on the local clock, e.g. UTC+8 with ts at 10:07:30
        // local and 300 s gives local % 300000 = 150000.
        val local = ts + TimeZone.getDefault().getOffset(ts)
        // Subtracting the remainder from the real timestamp gives 10:05:00 local. seconds must be
        // positive: 0 divides by zero.
        return ts - local % (seconds * 1000L)
    }

    /**
     * Local wall-clock time of the device, e.g. "09:30:05".
     */
    fun getCurrentTime(): String = formatMillis(System.currentTimeMillis(), "HH:mm:ss")
    fun currentTime(): String = getCurrentTime()
    fun getCurrentDate(): String = formatMillis(System.currentTimeMillis(), "yyyy-MM-dd")
    fun currentDate(): String = getCurrentDate()
}

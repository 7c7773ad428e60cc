/*
 * Holds one trading day of a product and the time frames it trades in.
 */
package com.peltalix.www.bean

/** A product's trading day: its end and its trading frames. */
class TradeCalendarBean(var endDateTime: String = "", var frameList: List<Frame>? = null) {
    class Frame(var startDateTime: String? = null, var endDateTime: String? = null)
}

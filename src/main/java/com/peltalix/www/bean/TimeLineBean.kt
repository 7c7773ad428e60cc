package com.peltalix.www.bean

/** One K-line / time-line bar. */
class TimeLineBean(
    var time: String? = null,
    var endTime: String? = null,
    var openPrice: Double? = null,
    var highPrice: Double? = null,
    var lowPrice: Double? = null,
    var closePrice: Double? = null,
    var avgPrice: Double? = null,
    var volume: Double? = null,
    var count: Int? = null,
)

// Stand-in for the chart library's K-line bar (com.github.chart, not served): one bar at a time (ms).
package com.github.chart.entities

class KEntity(var time: Long) {
    var open: Double? = null
    var high: Double? = null
    var low: Double? = null
    var close: Double? = null
    var avg: Double? = null
    var volume: Double? = null
    var count: Int? = null
}

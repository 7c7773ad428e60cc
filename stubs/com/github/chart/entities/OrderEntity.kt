// Stand-in for the chart library's price-line entity (com.github.chart, not served): one horizontal line.
package com.github.chart.entities

class OrderEntity(
    var id: String,
    var tag: String?,
    var price: Double,
    var direction: String = "",
    var volume: Double = 0.0,
    var priceTag: String? = null,
) {
    var color: Int = 0xFF1E88E5.toInt()
    var width: Int = 2
    var dashed: Int = 0
    var pathType: Int = 0
    var contractCode: String = ""
}

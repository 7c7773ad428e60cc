package com.peltalix.www.bean

/** A conditional order (3000). */
class Trade3000Bean(
    var delegateId: String = "",
    var contractCode: String = "",
    var direction: String = "",
    var conditionPrice: Double = 0.0,
    var volume: String = "0",
    var state: Int = 0,
    var isSelect: Boolean = false,
)

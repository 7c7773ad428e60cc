package com.peltalix.www.bean

/** A pending (entrusted) order (3003); state 0 is open. */
class Trade3003Bean(
    var orderId: String = "",
    var contractCode: String = "",
    var direction: String = "",
    var price: Double = 0.0,
    var volume: String = "0",
    var state: Int = 0,
)

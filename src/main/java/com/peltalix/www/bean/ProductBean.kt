package com.peltalix.www.bean

/** A product's trading rules: default lots, stop profit/loss ticks, allowed price slip. */
class ProductBean(
    var productCode: String = "",
    var lots: Int = 1,
    var stopProfitLossOrder: Boolean = false,
    var stopProfit: Int = 0,
    var stopLoss: Int = 0,
    var overPrice: Int = 0,
)

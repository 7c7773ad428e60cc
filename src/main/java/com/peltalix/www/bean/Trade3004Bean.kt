package com.peltalix.www.bean

import java.io.Serializable

/** A stop profit / loss order (3004); a 0.0 trigger is unset. */
data class Trade3004Bean(
    val orderId: String = "",
    val contractCode: String = "",
    val state: Int = 0,
    val triggerProfitPrice: Double = 0.0,
    val triggerLossPrice: Double = 0.0,
    val timeConditionType: Int = 0,
    val volume: String = "0",
    var isSelect: Boolean = false,
) : Serializable

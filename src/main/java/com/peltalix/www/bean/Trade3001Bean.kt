package com.peltalix.www.bean

import java.io.Serializable

/** An open position (3001); direction "B" is long. */
class Trade3001Bean(var userId: String = "", var contractCode: String = "") : Serializable {
    var positionId: String = ""
    var productId: String = ""
    var contractName: String? = null
    var exchangeId: String? = null
    var direction: String = ""
    var volume: String = "0"
    var frozenVolume: Int = 0
    var tradePrice: Double = 0.0
    var contractMultiple: Double = 1.0
    var contractMargin: Double = 0.0
    var systemMargin: Double = 0.0
    var gainLossCalculatePrice: Double = 0.0
    var positionGainLoss: Double = 0.0
    var basePositionGainLoss: Double = 0.0
    var isSelect: Boolean = false

    /** Writes a group's totals into this position and returns it. */
    fun updateValues(
        volume: Int, contractMargin: Double, positionGainLoss: Double,
        tradePrice: Double, frozenVolume: Int, systemMargin: Double,
    ): Trade3001Bean = apply {
        this.volume = volume.toString()
        this.contractMargin = contractMargin
        this.positionGainLoss = positionGainLoss
        this.tradePrice = tradePrice
        this.frozenVolume = frozenVolume
        this.systemMargin = systemMargin
    }
}

/*
 * Holds a position record. updateValues builds the row for a group of positions by copying the
 * identity fields from this one and taking the totals as arguments.
 */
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

    /** A copy of this position carrying a group's totals; this position stays as it was. */
    fun updateValues(
        volume: Int, contractMargin: Double, positionGainLoss: Double,
        tradePrice: Double, frozenVolume: Int, systemMargin: Double,
    ): Trade3001Bean = Trade3001Bean(userId, contractCode).also {
        // Only the six totals come from the arguments; every other field is copied from this
        // position.
        it.positionId = positionId
        it.productId = productId
        it.contractName = contractName
        it.exchangeId = exchangeId
        it.direction = direction
        it.contractMultiple = contractMultiple
        it.gainLossCalculatePrice = gainLossCalculatePrice
        it.basePositionGainLoss = basePositionGainLoss
        // Selection is carried over, so the grouped row stays selected if the source was.
        it.isSelect = isSelect
        // Example: a volume of 5 is stored as "5", matching the String field.
        it.volume = volume.toString()
        it.contractMargin = contractMargin
        it.positionGainLoss = positionGainLoss
        it.tradePrice = tradePrice
        it.frozenVolume = frozenVolume
        it.systemMargin = systemMargin
    }
}

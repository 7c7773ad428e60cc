/*
 * Holds a filled-trade record. updateValues makes a new trade for a group, keeping this trade's
 * identity and names and taking the totals and time as arguments.
 */
package com.peltalix.www.bean

/** A filled trade (3002). */
class Trade3002Bean(var userId: String = "", var contractCode: String = "") {
    var contractName: String? = null
    var direction: String = ""
    var openOffsetName: String = ""
    var volume: String = "0"
    var tradePrice: Double = 0.0
    var systemFee: Double = 0.0
    var closeProfit: Double = 0.0
    var createTime: String? = null

    /** A copy of this trade carrying a group's totals (updateTime becomes its createTime); this trade stays as it was. */
    fun updateValues(volume: Int, tradePrice: Double, systemFee: Double, closeProfit: Double, updateTime: String): Trade3002Bean =
        Trade3002Bean(userId, contractCode).also {
            it.contractName = contractName
            it.direction = direction
            it.openOffsetName = openOffsetName
            // The Int volume becomes the String field; for example 4 becomes "4".
            it.volume = volume.toString()
            it.tradePrice = tradePrice
            it.systemFee = systemFee
            it.closeProfit = closeProfit
            // The group's time replaces createTime; this trade's own createTime is not used.
            it.createTime = updateTime
        }
}

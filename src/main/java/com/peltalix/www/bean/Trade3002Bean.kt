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

    /** Writes a group's totals into this trade (updateTime becomes its createTime) and returns it. */
    fun updateValues(volume: Int, tradePrice: Double, systemFee: Double, closeProfit: Double, updateTime: String): Trade3002Bean = apply {
        this.volume = volume.toString()
        this.tradePrice = tradePrice
        this.systemFee = systemFee
        this.closeProfit = closeProfit
        this.createTime = updateTime
    }
}

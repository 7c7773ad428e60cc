/*
 * One log entry keyed by time. LogBean holds the order details; all of them are strings except
 * type and openOffset, and they stay empty until filled.
 */
package com.peltalix.www.bean

/** A trade-log entry: the day key and what was done. */
class TradeLogBean(var time: String = "", var log: LogBean = LogBean()) {
    class LogBean(var type: Int = 0) {
        var account = ""
        var openOffset = 0
        var priceType = ""
        var tradePrice = ""
        var direction = ""
        var exchangeId = ""
        var contractCode = ""
        var volume = ""
        var conditionType = ""
        var content = ""
        var time = ""
        var stopLoss = ""
        var stopProfit = ""
    }
}

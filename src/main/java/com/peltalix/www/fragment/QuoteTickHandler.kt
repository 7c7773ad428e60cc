/*
 * On each timer tick, takes the latest market data for the fragment's contract, resets the
 * accumulated tick volume, and appends a chart entry at the tick's timestamp.
 */
package com.peltalix.www.fragment

import com.peltalix.www.app.MarketDataManager

internal class QuoteTickHandler(private val fragment: HoldingFragment) {
    fun onTickTimer(timeStamp: Long) {
        println(message="清空逐笔集合，重新累计")
        val bean = MarketDataManager.getMarketData(fragment.exchangeBean?.contractCode ?: "")
        bean?.data?.let {
            fragment.lastTs = it.ts
            fragment.tickVolume = 0.0
            fragment.binding.chart.appendRightKEntities(timeStamp, it.lp, fragment.tickVolume)
            fragment.onTimerTick(timeStamp)
        }
    }
}

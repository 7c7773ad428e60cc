/*
 * Feeds a batch of K-line entities into the fragment's chart, but only when MarketDataManager
 * holds a snapshot with data for the current contract; otherwise it returns and leaves the chart
 * untouched. It takes volume and average price from the newest entity that has both, then
 * configures the view and either replaces or appends the entities. After that it marks the chart
 * ready and redraws the trade lines and quote.
 */
package com.peltalix.www.fragment

import com.github.chart.entities.KEntity
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.app.AppSettings

/**
 * 在MarketDataManager中存在当前合约的行情快照数据时，用这些K线数据更新K线图
 * isRefresh为true时重新设置全部K线，否则把K线追加到右侧
 */
suspend fun KlineFragment.updateKLineChart(
    list: List<KEntity>, isRefresh: Boolean,
) {
    val contractCode = getExchange()?.contractCode ?: ""
    val fullData = MarketDataManager.getMarketData(contractCode) ?: return
    val fullDataBean = fullData.data ?: return

    // 从后往前找到最后一根avg和volume都不为空的K线
    var index = -1
    for (i in list.indices.reversed()) {
        val kEntity = list[i]
        if (kEntity.avg != null && kEntity.volume != null) {
            index = i
            break
        }
    }
    if (index != -1) {
        val kEntity = list[index]
        volume = kEntity.volume ?: 0.0
        avgPrice = kEntity.avg ?: 0.0
        accumulatedTime = kEntity.volume ?: 0.0
    }

    binding.klineView.initConfig(fullDataBean.py, period.type)
    if (isRefresh) {
        // The baseline passed on refresh is pslp when it is positive, else pclp; for example, pslp
        // 0 and pclp 101.5 give 101.5.
        val datum = if (fullDataBean.pslp > 0) {
            fullDataBean.pslp
        } else {
            fullDataBean.pclp
        }
        binding.klineView.setKEntities(list, datum, contractCode)
    } else {
        binding.klineView.appendRightKEntities(list)
    }
    isChartReady=true

    binding.klineView.setTimeBarShow(AppSettings.isTimeBarShown())
    drawTradeLines()
    refreshQuote()
}

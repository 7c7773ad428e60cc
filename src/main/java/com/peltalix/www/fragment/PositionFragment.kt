/*
 * Lists the logged-in account's trades from TradeRepository, either one row per trade
 * (positionType 0) or one merged row per contract, direction and open/offset name. In both modes a
 * totals row is added at the end. initData, setPositionType and the Trade3002WsEvent handler all
 * choose the header texts and the loader the same way from positionType. The merged path stores
 * its rows in MarketDataHolder and displays what it reads back. Socket events only reload from the
 * repository; their own payload is never put in the list.
 */
package com.peltalix.www.fragment

import android.annotation.SuppressLint

import base.BaseBindingFragment

import com.peltalix.www.R
import com.peltalix.www.adapter.TradeAdapter
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.MarketDataHolder
import com.peltalix.www.app.TradeRepository
import com.peltalix.www.bean.Trade3002Bean
import com.peltalix.www.databinding.PositionBinding
import com.peltalix.www.event.Trade3002WsEvent

import java.text.SimpleDateFormat

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *  成交列表页（逐笔 / 合并）
 */
class PositionFragment(
    private val layoutRes: Int = R.layout.position
) : BaseBindingFragment<PositionBinding>() {

    // 0 = 逐笔成交   其他 = 按合约、方向、开平合并
    private var positionType = 0

    // Adapter 懒加载
    private val adapter by lazy { TradeAdapter(null) }

    // ---------- 生命周期 ----------
    override fun getLayoutId(): Int = layoutRes

    /**
     * positionRv is a custom view that wraps the list and its header texts, so the adapter is
     * handed to it rather than to a bare RecyclerView.
     */
    override fun initView() {
        binding.positionRv.setAdapter(adapter)
    }

    override fun initData() {
        if (positionType == 0) {
            binding.positionRv.setText(getString(R.string.s_cjj), getString(R.string.s_cjsj))
            loadPositions()
        } else {
            binding.positionRv.setText(getString(R.string.s_cjjj), getString(R.string.s_zhsj))
            loadMergedTrades()
        }
    }

    /**
     * Builds the totals row from three sums over all trades: volume parsed as Int, systemFee and
     * closeProfit. For example, volumes "2" and "3" give "5". Its name is the total label followed
     * by the trade count, such as "(2)".
     */
    private fun loadPositions() {
        val allTrades = TradeRepository.getTrades(LoginCache.getAccount())

        var totalPosition = 0
        allTrades.forEach { totalPosition += it.volume.toInt() }

        var charge = 0.0
        allTrades.forEach { charge += it.systemFee }

        var dayPl = 0.0
        allTrades.forEach { dayPl += it.closeProfit }

        val trade3002Bean =
            LoginCache.getUser()?.userId?.let { Trade3002Bean(it, "") }

        trade3002Bean?.volume = totalPosition.toString()
        trade3002Bean?.systemFee = charge
        trade3002Bean?.closeProfit = dayPl
        trade3002Bean?.contractName = "${getString(R.string.s_total)}(${allTrades.size})"

        // The totals row is appended so it shows as the last row, and it is taken out of allTrades
        // right after setList.
        allTrades.add(trade3002Bean!!)
        adapter.setList(allTrades)
        allTrades.removeAt(allTrades.size - 1)
    }

    @SuppressLint("SimpleDateFormat")
    private fun loadMergedTrades() {
        val allTrades = TradeRepository.getTrades(LoginCache.getAccount())
        // Trades that match in all three parts share a row; a difference in any one part, such as
        // the opening direction, gives a separate row.
        val grouped = allTrades.groupBy {
            "${it.contractCode}-${it.direction}-${it.openOffsetName}"
        }

        val mergedList = grouped.map { (_, trades) ->

            val totalVolume = trades.sumOf { it.volume.toInt() }
            // Amount is the sum of price times volume. For example, 10.5×2 plus 11×1 gives 32.0,
            // and with total volume 3 the average price below is 10.666….
            val totalAmount = trades.sumOf { it.tradePrice.toString().toBigDecimal() * it.volume.toBigDecimal() }.toDouble()
            val totalSystemFee = trades.sumOf { it.systemFee }
            val totalCloseProfit = trades.sumOf { it.closeProfit }
            // The newest createTime is chosen by parsing it with this pattern; groupBy never
            // yields an empty group, so the "" fallback only covers maxByOrNull returning null.
            val latestTradeTime = trades.maxByOrNull {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(it.createTime)
            }?.createTime ?: ""

            // This is Double division, so a group whose volumes sum to 0 gives NaN or Infinity
            // rather than throwing.
            val avgPrice = totalAmount / totalVolume
            // The first trade of each group returns the merged row, a copy carrying the summed and
            // averaged values.
            trades.first().updateValues(
                volume = totalVolume,
                tradePrice = avgPrice,
                systemFee = totalSystemFee,
                closeProfit = totalCloseProfit,
                updateTime = latestTradeTime
            )
        }.toMutableList()

        MarketDataHolder.setMergedTrades(mergedList)

        val list = MarketDataHolder.getMergedTrades()

        // The totals for the merged mode are computed from the rows read back from
        // MarketDataHolder, and a null read shows nothing new.
        if (list != null) {
            // ---------- 统计 ----------
            var totalPosition = 0
            list.forEach { totalPosition += it.volume.toInt() }

            var charge = 0.0
            list.forEach { charge += it.systemFee }

            var dayPl = 0.0
            list.forEach { dayPl += it.closeProfit }

            val trade3002Bean = LoginCache.getUser()?.userId?.let { Trade3002Bean(it, "") }

            trade3002Bean?.volume = (totalPosition).toString()
            trade3002Bean?.systemFee = charge
            trade3002Bean?.closeProfit = dayPl
            trade3002Bean?.contractName = "${getString(R.string.s_total)}(${list.size})"

            list.add(trade3002Bean!!)

            adapter.setList(list)
        }
    }

    // ---------- 对外接口 ----------
    fun setPositionType(type: Int) {
        // Touches binding at once, so it may only be called while the view exists.
        positionType = type
        if (positionType == 0) {
            binding.positionRv.setText(getString(R.string.s_cjj), getString(R.string.s_cjsj))
            loadPositions()
        } else {
            binding.positionRv.setText(getString(R.string.s_cjjj), getString(R.string.s_zhsj))
            loadMergedTrades()
        }
    }

    override fun onStatusChanged(status: Int) {
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * EventBus delivers this on the main thread, which is required because it updates the list
     * view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun actionTrade3002(event: Trade3002WsEvent?) {
        if (event != null) {
            val webSocketBean = event.webSocketBean

            if (webSocketBean != null) {

                // An empty serialNum triggers an immediate reload and skips the bLast check.
                if (webSocketBean.serialNum.isEmpty()){
                    if (positionType == 0) {
                        binding.positionRv.setText(getString(R.string.s_cjj), getString(R.string.s_cjsj))
                        loadPositions()
                    } else {
                        binding.positionRv.setText(getString(R.string.s_cjjj), getString(R.string.s_zhsj))
                        loadMergedTrades()
                    }
                    return
                }

                // Otherwise the list reloads only on the message flagged bLast, so earlier
                // messages of a batch cause no reload.
                if (webSocketBean.bLast) {
                    if (positionType == 0) {
                        binding.positionRv.setText(getString(R.string.s_cjj), getString(R.string.s_cjsj))
                        loadPositions()
                    } else {
                        binding.positionRv.setText(getString(R.string.s_cjjj), getString(R.string.s_zhsj))
                        loadMergedTrades()
                    }
                }
            }
        }
    }
}

/*
 * Binds each position row and the trailing total row from the same list. Each row's profit is
 * computed again from the latest quote at every bind, and the total row sums the rows above it, so
 * the figures refresh only when rows are redrawn. groupMode only decides whether the stop button
 * shows.
 */
package com.peltalix.www.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.peltalix.www.R
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.bean.Trade3001Bean
import com.peltalix.www.utils.ToastUtils

/**
 * Positions (3001), flat or grouped by contract and direction (group mode 1), with their close, revert,
 * stop and remove buttons; the last row is the total. Profit and loss follow the latest quote.
 */
class PositionAdapter(data: MutableList<Trade3001Bean>?) :
    BaseQuickAdapter<Trade3001Bean, BaseViewHolder>(R.layout.item_position, data) {

    private var groupMode = 0

    /**
     * Returns the adapter's own list, not a copy; changes to it show on the next notify.
     */
    fun getPositions(): MutableList<Trade3001Bean> = data

    fun setGroupMode(mode: Int) {
        groupMode = mode
    }

    /** (last - trade price) x volume x multiple for a long, the other way round for a short. */
    private fun gainLoss(item: Trade3001Bean): Double {
        // Without a quote, the server's positionGainLoss is used.
        val lp = MarketDataManager.getMarketData(item.contractCode)?.data?.lp ?: return item.positionGainLoss
        // Example: a long ("B") at 100 with last 105, volume 2 and multiple 10 gives 5 x 2 x 10 =
        // 100; the same position held short gives -100.
        val diff = if (item.direction == "B") lp - item.tradePrice else item.tradePrice - lp
        return diff * item.volume.toDouble() * item.contractMultiple
    }

    override fun convert(holder: BaseViewHolder, item: Trade3001Bean) {
        // The comparison is by identity, so the total row is whichever object sits last in the
        // list.
        val total = item === data.last()
        val context = holder.itemView.context
        val value = if (total) data.dropLast(1).sumOf { gainLoss(it) } else gainLoss(item)
        holder.setText(R.id.contract_name, item.contractName)
        holder.setText(R.id.direction, if (total) "" else context.getString(if (item.direction == "B") R.string.F0 else R.string.W2))
        holder.setText(R.id.volume, item.volume)
        holder.setText(R.id.trade_price, if (total) "" else ToastUtils.formatPrice(item.tradePrice, 2))
        holder.setText(R.id.gain_loss, ToastUtils.formatPrice(value, 2))
        holder.setTextColor(R.id.gain_loss, context.getColor(if (value > 0) R.color.trade_up else if (value < 0) R.color.trade_down else R.color.trade_flat))
        holder.setGone(R.id.actions, total)
        // A stop order belongs to one position, so grouped rows have no stop button.
        holder.setGone(R.id.tv_stop, groupMode == 1)
        holder.itemView.setBackgroundResource(if (item.isSelect) R.drawable.G else R.drawable.c)
    }
}

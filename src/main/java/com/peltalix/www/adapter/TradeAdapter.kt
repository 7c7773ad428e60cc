/*
 * Binds trade rows and a trailing total row whose values arrive ready-made in the list; unlike the
 * position list, nothing is computed here.
 */
package com.peltalix.www.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.peltalix.www.R
import com.peltalix.www.bean.Trade3002Bean
import com.peltalix.www.utils.ToastUtils

/** Trades (3002), one per row or merged; the last row is the total (name, volume, fees, profit). */
class TradeAdapter(data: MutableList<Trade3002Bean>?) :
    BaseQuickAdapter<Trade3002Bean, BaseViewHolder>(R.layout.item_trade, data) {

    override fun convert(holder: BaseViewHolder, item: Trade3002Bean) {
        // Identity with the last element marks the total row, which leaves direction, price and
        // time blank.
        val total = item === data.last()
        holder.setText(R.id.contract_name, item.contractName)
        // "B" picks string R3 and any other value picks A3, with openOffsetName appended directly
        // after it.
        holder.setText(R.id.direction, if (total) "" else holder.itemView.context.getString(if (item.direction == "B") R.string.R3 else R.string.A3) + item.openOffsetName)
        holder.setText(R.id.volume, item.volume)
        holder.setText(R.id.trade_price, if (total) "" else ToastUtils.formatPrice(item.tradePrice, 2))
        // Fees and profit always show two decimals.
        holder.setText(R.id.system_fee, ToastUtils.formatPrice(item.systemFee, 2))
        holder.setText(R.id.close_profit, ToastUtils.formatPrice(item.closeProfit, 2))
        holder.setText(R.id.trade_time, if (total) "" else item.createTime)
    }
}

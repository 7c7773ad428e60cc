/*
 * Binds each conditional order to one item_order row: code, direction text, volume, condition
 * price and state go to their text views, and the row background follows isSelect.
 */
package com.peltalix.www.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.peltalix.www.R
import com.peltalix.www.bean.Trade3000Bean

/** Orders (3000) with their cancel button M0; the selected row is highlighted. */
open class TradeOrderAdapter(data: MutableList<Trade3000Bean>?) :
    BaseQuickAdapter<Trade3000Bean, BaseViewHolder>(R.layout.item_order, data) {

    override fun convert(holder: BaseViewHolder, item: Trade3000Bean) {
        holder.setText(R.id.contract_name, item.contractCode)
        // Only the exact string "B" picks R3. Any other direction, including an empty one, shows
        // A3.
        holder.setText(R.id.direction, holder.itemView.context.getString(if (item.direction == "B") R.string.R3 else R.string.A3))
        holder.setText(R.id.volume, item.volume)
        holder.setText(R.id.trade_price, item.conditionPrice.toString())
        holder.setText(R.id.order_state, item.state.toString())
        // This is set on every bind, so a recycled row never keeps the previous item's background.
        holder.itemView.setBackgroundResource(if (item.isSelect) R.drawable.G else R.drawable.c)
    }
}

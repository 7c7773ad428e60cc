/*
 * Binds each stop order's fields into its row and shows the action buttons only on rows whose
 * isSelect is set. After toggling isSelect, the caller must notify the adapter for the row to
 * redraw.
 */
package com.peltalix.www.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.peltalix.www.R
import com.peltalix.www.bean.Trade3004Bean

/** Stop profit / loss orders (3004): contract, profit and loss triggers (blank when unset), volume; a selected row shows modify and cancel. */
class StopOrderAdapter(data: MutableList<Trade3004Bean>?) :
    BaseQuickAdapter<Trade3004Bean, BaseViewHolder>(R.layout.item_stop_order, data) {

    /**
     * Example: 0.0 gives an empty cell and 3512.0 gives "3512.0", so a trigger of exactly zero
     * looks the same as an unset one.
     */
    private fun price(p: Double) = if (p == 0.0) "" else p.toString()

    override fun convert(holder: BaseViewHolder, item: Trade3004Bean) {
        holder.setText(R.id.tv_contract, item.contractCode)
        holder.setText(R.id.tv_profit, price(item.triggerProfitPrice))
        holder.setText(R.id.tv_loss, price(item.triggerLossPrice))
        holder.setText(R.id.tv_volume, item.volume)
        holder.setGone(R.id.ll_actions, !item.isSelect)
    }
}

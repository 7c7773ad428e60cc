/*
 * Formats each tick's last price with its own py and its last volume through ToastUtils. Rows keep
 * the list's order, so newest-first depends on how the caller fills the list.
 */
package com.peltalix.www.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.peltalix.www.R
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.utils.ToastUtils

/** Recent trades of the quote page, newest first: last price and last volume of each tick. */
class QuoteListAdapter(data: MutableList<QuoteBean>?) :
    BaseQuickAdapter<QuoteBean, BaseViewHolder>(R.layout.item_recent_trade, data) {
    override fun convert(holder: BaseViewHolder, item: QuoteBean) {
        holder.setText(R.id.tv_price, ToastUtils.formatPrice(item.lp, item.py))
            .setText(R.id.tv_volume, ToastUtils.formatVolume(item.ls))
    }
}

/*
 * Binds each entry's product name into its tab cell; the adapter keeps no selection state of its
 * own.
 */
package com.peltalix.www.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.peltalix.www.R
import com.peltalix.www.bean.ExchangeBean

/** The product strip of a market page: one tab per product name. */
class ExchangeTabAdapter(data: MutableList<ExchangeBean>?) :
    BaseQuickAdapter<ExchangeBean, BaseViewHolder>(R.layout.item_exchange_tab, data) {
    override fun convert(holder: BaseViewHolder, item: ExchangeBean) {
        // A null product name shows an empty tab.
        holder.setText(R.id.tv_product, item.productName)
    }
}

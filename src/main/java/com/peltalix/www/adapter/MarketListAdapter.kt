/*
 * Binds each row in two steps. The full bind sets the name and then reuses the payload bind, which
 * redraws only the quote columns from the latest MarketDataManager data. The two header types are
 * plain fields read during binding.
 */
package com.peltalix.www.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.peltalix.www.R
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.utils.ToastUtils

/**
 * Rows of a market page: the contract name, then the values picked by the two headers (HeaderBean.type of the
 * settings): primary 0 last, 1 bid, 2 ask; secondary 0 change %, 1 change, 2 volume (ts), 3 turnover (tr).
 * Quotes come from MarketDataManager; "--" until the first one.
 */
class MarketListAdapter(data: MutableList<ExchangeBean>?) :
    BaseQuickAdapter<ExchangeBean, BaseViewHolder>(R.layout.item_quote, data) {
    private var primaryType = 0
    private var secondaryType = 0

    /**
     * Only stores the type; rows change once the caller notifies the adapter.
     */
    fun setPrimaryType(type: Int) {
        primaryType = type
    }

    fun setSecondaryType(type: Int) {
        secondaryType = type
    }

    override fun convert(holder: BaseViewHolder, item: ExchangeBean) {
        holder.setText(R.id.tv_name, item.contractName)
        // An empty payload list sends the full bind through the quote-column code, so both paths
        // draw the columns the same way.
        convert(holder, item, emptyList())
    }

    /** The quote columns only (payload R.id.tv_last_price from a pushed quote). */
    override fun convert(holder: BaseViewHolder, item: ExchangeBean, payloads: List<Any>) {
        val quote = MarketDataManager.getMarketData(item.contractCode.orEmpty())?.data
        holder.setText(R.id.tv_last_price, quote?.let { primaryValue(it) } ?: "--")
            .setText(R.id.tv_secondary, quote?.let { secondaryValue(it) } ?: "--")
        val color = when {
            // Both columns share one color: no quote yet or a zero change uses j0, a rise uses c0
            // and a fall uses V.
            quote == null || quote.cvl == 0.0 -> R.color.j0
            quote.cvl > 0 -> R.color.c0
            else -> R.color.V
        }
        val context = holder.itemView.context
        holder.setTextColor(R.id.tv_last_price, context.getColor(color))
            .setTextColor(R.id.tv_secondary, context.getColor(color))
    }

    private fun primaryValue(q: QuoteBean) =
        ToastUtils.formatPrice(if (primaryType == 1) q.bp1 else if (primaryType == 2) q.ap1 else q.lp, q.py)

    private fun secondaryValue(q: QuoteBean) = when (secondaryType) {
        // The change is divided by pslp, and a zero pslp shows "--" instead of dividing. Example:
        // cvl 2.5 and pslp 100 give "2.50%".
        0 -> if (q.pslp == 0.0) "--" else String.format("%.2f%%", q.cvl / q.pslp * 100)
        1 -> ToastUtils.formatPrice(q.cvl, q.py)
        2 -> ToastUtils.formatVolume(q.ts)
        else -> ToastUtils.formatVolume(q.tr)
    }
}

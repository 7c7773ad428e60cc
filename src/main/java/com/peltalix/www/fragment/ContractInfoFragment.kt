/*
 * Shows a contract and its latest quote as text rows, rebuilt from scratch on every change.
 * setExchange takes the contract and its cached quote, and updateMarketData swaps in pushed quotes
 * of the same contract. Both end in reload, which does nothing until the view exists;
 * onViewCreated then draws whatever was set before.
 */
package com.peltalix.www.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.peltalix.www.R
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.utils.ToastUtils

/** Page 4 of the trade panel: the current contract's details and its latest quote, one labelled row each. */
class ContractInfoFragment : Fragment(R.layout.contract_info) {
    private var exchange: ExchangeBean? = null
    private var quote: QuoteBean? = null

    fun setExchange(bean: ExchangeBean?) {
        exchange = bean
        // A null contract code looks up the empty key. If nothing is cached, the quote becomes
        // null and the price rows print empty.
        quote = MarketDataManager.getMarketData(bean?.contractCode ?: "")?.data
        reload()
    }

    fun updateExchange(bean: ExchangeBean?) = setExchange(bean)

    /** Only a quote of the shown contract is taken. */
    fun updateMarketData(d: MarketWsDataBean?) {
        val q = d?.data ?: return
        // Pushes for other contracts are dropped, and so are pushes whose data is null.
        if (q.cd != exchange?.contractCode) return
        quote = q
        reload()
    }

    fun reload() {
        val rows = view?.findViewById<LinearLayout>(R.id.info_rows) ?: return
        val e = exchange
        val q = quote
        // Prices are formatted with the quote's precision py, or 0 decimals when there is no
        // quote; a null price stays null.
        val price = { p: Double? -> p?.let { ToastUtils.formatPrice(it, q?.py ?: 0) } }
        val values = listOf(
            e?.contractName, e?.contractCode, e?.exchangeName, e?.productName, e?.tickSize, e?.precisions?.toString(),
            price(q?.lp), price(q?.op), price(q?.hp), price(q?.lop), price(q?.pclp), q?.ts?.let { ToastUtils.formatVolume(it) }
        )
        rows.removeAllViews()
        // Labels and values pair by position, so the label array's order must match the list
        // above. zip stops at the shorter of the two and drops any extra labels or values. A null
        // value prints as empty text after the colon.
        resources.getStringArray(R.array.contract_info_labels).zip(values).forEach { (label, value) ->
            rows.addView(TextView(requireContext()).apply { text = "$label: ${value ?: ""}" })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        reload()
    }
}

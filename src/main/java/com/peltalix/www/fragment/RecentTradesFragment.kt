/*
 * Shows recent trade pushes for one contract, newest first, keeping at most 20 in a list held by
 * MarketDataHolder. PankouFragment sets the contract through setExchange and forwards pushes to
 * onMarketData. The list is shown again on onResume and on each matching push while the fragment
 * is visible. Because the list is shared storage, a change of contract clears it.
 */
package com.peltalix.www.fragment

import androidx.recyclerview.widget.LinearLayoutManager

import base.BaseBindingFragment

import com.peltalix.www.R
import com.peltalix.www.adapter.QuoteListAdapter
import com.peltalix.www.app.MarketDataHolder
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.databinding.QuoteListBinding
import com.peltalix.www.utils.CommonUtils

class RecentTradesFragment(
    private val layoutRes: Int = R.layout.quote_list
) : BaseBindingFragment<QuoteListBinding>() {

    private val adapter by lazy { QuoteListAdapter(null) }

    private var exchange: ExchangeBean? = null

    override fun getLayoutId(): Int = layoutRes

    override fun initView() {
        binding.rv.layoutManager = LinearLayoutManager(mContext)
        binding.rv.adapter = adapter
        CommonUtils.initRecyclerView(binding.rv)
    }

    override fun initData() {
    }

    override fun onResume() {
        super.onResume()
        updateAdapter()
    }

    /** 切换数据时外部调用 */
    fun setExchange(bean: ExchangeBean?) {
        // Only a real change of contract code clears the shared list; the same code, or null to
        // null, leaves it untouched.
        if (exchange?.contractCode != bean?.contractCode) {
            MarketDataHolder.getQuoteList().clear()
            exchange = bean
            // While hidden, the list is not drawn; clearing isDataLoaded marks it stale, and
            // onResume shows it again.
            if (!isVisibleToUser) {
                isDataLoaded = false
            } else {
                updateAdapter()
            }
        }
    }

    /** 行情推送到来 */
    fun onMarketData(item: MarketWsDataBean) {
        item.data?.let { data ->
            if (exchange == null) {
                // This cast is unchecked, so this fragment must be hosted by PankouFragment.
                exchange = (parentFragment as PankouFragment).exchange
            }
            if (data.cd == exchange?.contractCode && data.mk != null) {
                // At 20 entries the oldest one, at the end, is removed before the new one goes in
                // at index 0. For example, 20 entries become 19 and then 20 again, so the list
                // never grows past 20.
                if (MarketDataHolder.getQuoteList().size > 19) MarketDataHolder.getQuoteList().let { it.removeAt(it.lastIndex) }
                MarketDataHolder.getQuoteList().add(0, data)
                if (isVisibleToUser) updateAdapter()
            }
        }
    }

    private fun updateAdapter() {
        adapter.setList(MarketDataHolder.getQuoteList())
    }

    override fun onStatusChanged(status: Int) { /* 空实现 */ }
}

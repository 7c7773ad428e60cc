/*
 * Hosts a quote page and a trades page in a ViewPager2 that only the tab strip can switch, and
 * passes the selected ExchangeBean and incoming market pushes down to those two child fragments.
 * updateExchange stores the instrument and, once the view is ready, reruns initData to hand it to
 * the children. dispatchQuote drops pushes whose contract code differs from the stored exchange
 * before forwarding them. Children are looked up by the tags "f0" and "f1", and the `as?` with
 * `?.` chain skips a page that is not created yet without error.
 */
package com.peltalix.www.fragment

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import base.BaseBindingFragment

import com.peltalix.www.R
import com.peltalix.www.adapter.DetailPagerAdapter
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.databinding.PankouBinding
import com.peltalix.www.utils.CommonUtils
import com.peltalix.www.utils.LogUtils

import tablayout.TabSelectListener

class PankouFragment(private val layoutRes: Int = R.layout.pankou) :
    BaseBindingFragment<PankouBinding>() {

    var exchange: ExchangeBean? = null

    override fun getLayoutId(): Int = layoutRes

    override fun initView() {
        (binding.viewPager.getChildAt(0) as? RecyclerView)?.overScrollMode = View.OVER_SCROLL_NEVER
        // 1. 初始化 ViewPager2 + Tab
        val tabs = listOf(R.string.s_tab_quote, R.string.s_tab_trades)
            .map { resId -> CommonUtils.getString(mContext, resId) }
            .toMutableList()

        // The same tabs list feeds the adapter and the tab layout, so the page count and the title
        // count always match.
        val pagerAdapter = DetailPagerAdapter(this,tabs)
        binding.viewPager.adapter = pagerAdapter
        binding.tabLayout.setViewPager(binding.viewPager, tabs)
        binding.viewPager.setCurrentItem(0)

        // 预缓存：两页全部常驻
        binding.viewPager.offscreenPageLimit = tabs.size

        // 2. Tab 点击联动
        binding.tabLayout.setOnTabSelectListener(object : TabSelectListener {
            override fun onTabReselect(position: Int) {
            }
            override fun onTabSelect(position: Int) {
                // Swiping is disabled below, so this listener is the only way the visible page
                // changes.
                binding.viewPager.currentItem = position
            }
        })
        // 3. 禁止左右滑动 ViewPager
        binding.viewPager.isUserInputEnabled = false

    }

    /**
     * Pushes the current exchange, which may be null, to both children; each child decides whether
     * the contract actually changed.
     */
    override fun initData() {
        (childFragmentManager.findFragmentByTag("f0") as? QuoteDetailFragment)
            ?.setExchange(exchange)
        (childFragmentManager.findFragmentByTag("f1") as? RecentTradesFragment)
            ?.setExchange(exchange)

        LogUtils.info("PankouFragment1",exchange.toString())
    }

    /* ======================== 公共方法 ======================== */
    /** 切换品种时调用 */
    fun updateExchange(exchange: ExchangeBean?) {
        this.exchange = exchange

        LogUtils.info("PankouFragment1",exchange.toString())


        // Before the view is ready only the field changes; the children get the value when
        // initData runs later.
        if (isViewReady) initData()
    }

    /** 收到行情时调用 */
    fun dispatchQuote(item: MarketWsDataBean) {
        val data = item.data ?: return
        // Quotes that arrive before the view exists are dropped: the page may not be attached yet,
        // and the detail's other pages get them after this one.
        if (!isViewReady) return
        // With no exchange set, exchange?.contractCode is null, so only pushes whose cd is also
        // null get through.
        if (data.cd != exchange?.contractCode) return
        // 把数据分发给两个子 Fragment
        (childFragmentManager.findFragmentByTag("f0") as? QuoteDetailFragment)
            ?.onMarketData(item)
        (childFragmentManager.findFragmentByTag("f1") as? RecentTradesFragment)
            ?.onMarketData(item)
    }

    override fun onStatusChanged(status: Int) { /* 空实现 */ }

    fun onRefresh() {
    }
}

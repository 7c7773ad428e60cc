/*
 * Serves four order pages to a FragmentPagerAdapter and passes the caller's updates on to them:
 * position 0 is pankou, 1 is holdings, 2 is orders and 3 is trade history. Each page is one lazily
 * found-or-created fragment, so getItem and the update methods reach the same instances the pager
 * shows. The first call that touches a page creates it or recovers it from the fragment manager.
 */
package com.peltalix.www.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.KlinePeriodBean
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.fragment.HoldingFragment
import com.peltalix.www.fragment.OrdersFragment
import com.peltalix.www.fragment.PankouFragment
import com.peltalix.www.fragment.TradeFragment

class OrderTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    // After the activity is recreated, each is the page the fragment manager restored.
    private val pankouFragment by lazy { fm.fragments.filterIsInstance<PankouFragment>().firstOrNull() ?: PankouFragment() }
    private val holdFragment by lazy { fm.fragments.filterIsInstance<HoldingFragment>().firstOrNull() ?: HoldingFragment() }
    private val tradeFragment by lazy { fm.fragments.filterIsInstance<OrdersFragment>().firstOrNull() ?: OrdersFragment() }
    private val historyFragment by lazy { fm.fragments.filterIsInstance<TradeFragment>().firstOrNull() ?: TradeFragment() }

    private var exchange:ExchangeBean? = null

    override fun getCount(): Int {
        return 4
    }

    /**
     * Position 1 and any out-of-range position both fall to the holdings page, so getItem(1) and
     * getItem(7) return the same fragment.
     */
    override fun getItem(position: Int): Fragment {
        return when(position) {
            0 -> pankouFragment
            2 -> tradeFragment
            3 -> historyFragment
            else -> holdFragment
        }
    }

    /**
     * Only an OrdersFragment selects the orders page; any other fragment, even a PankouFragment,
     * is routed to holdings. The three methods below route the same way.
     */
    fun setFragmentVisible(visible: Boolean, f:Fragment) {
        if (f is OrdersFragment){
            tradeFragment.setFragmentVisible(visible)
        }else {
            holdFragment.setFragmentVisible(visible)
        }
    }

    fun setFragmentEnabled(visible: Boolean, f:Fragment) {
        if (f is OrdersFragment){
            tradeFragment.setFragmentEnabled(visible)
        }else {
            holdFragment.setFragmentEnabled(visible)
        }
    }

    fun setFragmentLoading(visible: Boolean, f:Fragment) {
        if (f is OrdersFragment){
            tradeFragment.setFragmentLoading(visible)
        }else {
            holdFragment.setFragmentLoading(visible)
        }
    }

    fun setFragmentActive(visible: Boolean, f:Fragment) {
        if (f is OrdersFragment){
            tradeFragment.setFragmentActive(visible)
        }else {
            holdFragment.setFragmentActive(visible)
        }
    }

    /**
     * Uses the same position mapping as getItem, so position 1 refreshes holdings. Each page type
     * has its own refresh method name.
     */
    fun refreshPage(position: Int){
        when(position){
            0 -> pankouFragment.onRefresh()
            2 -> tradeFragment.refreshPage()
            3 -> historyFragment.refreshPages()
            else -> holdFragment.refreshPage()
        }
    }

    /**
     * Touching all four lazy pages here creates or restores any page that is not yet built.
     */
    fun setExchange(exchange: ExchangeBean?){
        this.exchange = exchange

        pankouFragment.updateExchange(exchange)
        holdFragment.updateExchange(exchange)
        tradeFragment.updateExchange(exchange)
        historyFragment.setExchange(exchange)
    }

    fun setKlinePeriod(period: KlinePeriodBean){
        //更新kline周期
        tradeFragment.setKlinePeriod(period)
    }

    fun setHistoryPeriod(period: KlinePeriodBean) {
        historyFragment.setPeriod(period)
    }

    /**
     * Only the holdings and orders pages receive loading state, and a null position is passed to
     * them unchanged.
     */
    fun setLoading(isVisible: Boolean, position:Int? = null){
      holdFragment.setLoading(isVisible, position)
      tradeFragment.setLoading(isVisible, position)
    }

    /**
     * Each market tick reaches all four pages, whichever one is showing.
     */
    fun updateMarketData(item: MarketWsDataBean){
        pankouFragment.dispatchQuote(item)
        holdFragment.updateMarketData(item)
        tradeFragment.updateMarketData(item)

        historyFragment.onMarketUpdate(item)
    }
}

/*
 * Supplies the trade screen's child pager with count pages and passes reloads, exchange changes
 * and market ticks to the position-list, contract-info and chart pages it keeps. Those three are
 * built lazily on first use, whether by createFragment or by an update call. The cancel-order,
 * entrust and position pages at positions 1 to 3 are built fresh by each createFragment call and
 * receive no updates.
 */
package com.peltalix.www.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.peltalix.www.base.FragmentFactory
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.fragment.CancelOrderFragment
import com.peltalix.www.fragment.ContractInfoFragment
import com.peltalix.www.fragment.EntrustFragment
import com.peltalix.www.fragment.KlineFragment
import com.peltalix.www.fragment.PositionFragment
import com.peltalix.www.fragment.PositionListFragment

class TradeTabAdapter(fragment: Fragment, var count:Int) :
    FragmentStateAdapter(fragment) {
    /**
     * Positions 0, 4 and the else branch always return these single lazy instances, so
     * reloadFragments and the update methods reach the pages the pager shows. After the activity
     * is recreated, each is the page the pager restored under its tag.
     */
    private val positionFragment by lazy { fragment.childFragmentManager.findFragmentByTag("f0") as? PositionListFragment ?: FragmentFactory.newClassInstance(PositionListFragment::class.java) }
    /**
     * The tags "f4" and "f5" follow the pager's "f" plus position naming, so these lookups match
     * the pages at positions 4 and 5.
     */
    private val contractInfoFragment by lazy { fragment.childFragmentManager.findFragmentByTag("f4") as? ContractInfoFragment ?: FragmentFactory.newClassInstance(ContractInfoFragment::class.java) }
    private val klineFragment by lazy { fragment.childFragmentManager.findFragmentByTag("f5") as? KlineFragment ?: FragmentFactory.newClassInstance(KlineFragment::class.java) }

    override fun getItemCount(): Int {
        // With count 6, positions 0 to 5 reach every branch of createFragment. With count 4, the
        // pager never creates the contract-info or chart pages.
        return count
    }

    fun reloadFragments(){
        contractInfoFragment.reload()
        klineFragment.refreshChart()
        positionFragment.refreshByPositionType()
    }

    fun updateExchange(bean: ExchangeBean?){
        contractInfoFragment.updateExchange(bean)
        klineFragment.setExchange(bean)
    }

    /**
     * A null dataBean is forwarded unchanged. Unlike updateExchange, this also reaches the
     * position list.
     */
    fun updateMarketData(dataBean: MarketWsDataBean?){
        positionFragment.onMarketData(dataBean) //更新持仓列表
        contractInfoFragment.updateMarketData(dataBean)
        klineFragment.onMarketData(dataBean) //更新刷新k线列表
    }

    override fun createFragment(position: Int): Fragment {
        // Positions 0, 4 and 5 and up return early with their kept instance; only positions 1 to 3
        // reach the arguments step at the end.
        val page = when (position) {
            0 -> {
                return positionFragment.apply {
                    arguments = Bundle().apply {
                        putInt("index", position)
                    }
                }
            }
            1 -> {FragmentFactory.newClassInstance(CancelOrderFragment::class.java)}
            2 -> {FragmentFactory.newClassInstance(EntrustFragment::class.java)}
            3 -> {FragmentFactory.newClassInstance(PositionFragment::class.java)}
            4 -> {
                return contractInfoFragment.apply {
                    arguments = Bundle().apply {
                        putInt("index", position)
                    }
                }
            }
            else -> {return klineFragment.apply {
                arguments = Bundle().apply {
                    putInt("index", position)
                } }
            }
        }
        // For position 2, this yields a new EntrustFragment with index 2.
        return page.apply {
            arguments = Bundle().apply {
                putInt("index", position)
            }
        }
    }
}

/*
 * Exposes the activity's market-list refresh as a suspend CoroutineScope lambda, which refreshes
 * only while the pager shows page 0.
 */
package com.peltalix.www.activity

import com.peltalix.www.fragment.MarketListFragment
import kotlinx.coroutines.CoroutineScope

class MainActivityRefreshTask(private val activity: MainActivity) {
    private fun MainActivity.refreshMarketPage(){
        //刷新行情列表数据
        if (binding.viewPager.currentItem == 0){
            //ViewPager2 中 Fragment 的 tag 为 "f" + 位置
            val fragment = supportFragmentManager.findFragmentByTag("f" + binding.viewPager.currentItem)
            // A missing fragment, or one of another type, is skipped without error.
            if (fragment is MarketListFragment){
               fragment.refreshMarketList()
            }
        }
    }

    /**
     * The body never suspends, so the refresh runs straight through on whichever thread launches
     * it.
     */
    val refreshMarketPage: suspend CoroutineScope.() -> Unit = { activity.refreshMarketPage() }
}

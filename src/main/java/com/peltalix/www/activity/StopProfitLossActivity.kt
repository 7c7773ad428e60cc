/*
 * Shows the two stop order tabs through showTabs. The services screen uses the same helper, which
 * replaces the content view with a tab strip over a ViewPager2 and turns tab taps into page
 * changes.
 */
package com.peltalix.www.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.peltalix.www.R
import com.peltalix.www.adapter.StopProfitLossPagerAdapter
import tablayout.SlidingTabLayout
import tablayout.TabSelectListener

/** Stop profit / loss orders in two tabs: waiting (state 0) and triggered (states 1 and 2). */
class StopProfitLossActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titles = listOf(getString(R.string.stop_waiting), getString(R.string.stop_triggered))
        showTabs(titles, StopProfitLossPagerAdapter(this, titles))
    }
}

/** Shows [titles] as tabs over a pager of [adapter]'s pages; a tab tap turns to its page. */
internal fun FragmentActivity.showTabs(titles: List<String>, adapter: FragmentStateAdapter) {
    // Replaces whatever content view the activity had, so call it once from onCreate.
    setContentView(R.layout.activity_tabs)
    val pager = requireViewById<ViewPager2>(R.id.view_pager)
    pager.adapter = adapter
    requireViewById<SlidingTabLayout>(R.id.tab_layout).apply {
        setViewPager(pager, titles)
        setOnTabSelectListener(object : TabSelectListener {
            // Setting currentItem scrolls smoothly to the tapped page.
            override fun onTabSelect(position: Int) {
                pager.currentItem = position
            }

            // Tapping the current tab again does nothing.
            override fun onTabReselect(position: Int) {}
        })
    }
}

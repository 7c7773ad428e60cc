/*
 * Fills the activity's stop-profit/stop-loss pager with one StopProfitLossFragment per title and
 * tells each page its position through "index".
 */
package com.peltalix.www.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.peltalix.www.base.FragmentFactory
import com.peltalix.www.fragment.StopProfitLossFragment

class StopProfitLossPagerAdapter(fragment: FragmentActivity, var title:List<String>) :
    FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int {
        return title.size
    }

    override fun createFragment(position: Int): Fragment {
        return FragmentFactory.newClassInstance(StopProfitLossFragment::class.java)
            .apply {
            arguments = Bundle().apply {
                // Only the index is passed, not the title text. With three titles, the pages get
                // indexes 0, 1 and 2.
                putInt("index", position)
            }
        }
    }
}

/*
 * Gives the activity's market pager one MarketListFragment per title. Each fragment receives its
 * title under "name", which tells it which list to show.
 */
package com.peltalix.www.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.peltalix.www.base.FragmentFactory
import com.peltalix.www.fragment.MarketListFragment

class MarketPagerAdapter(fragment: FragmentActivity, var title:List<String>) :
    FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int {
        return title.size
    }

    override fun createFragment(position: Int): Fragment {
        return FragmentFactory.newClassInstance(MarketListFragment::class.java)
            .apply {
            arguments = Bundle().apply {
                // With titles ["A", "B"], position 1 gets name "B". Position must stay below
                // title.size, or this lookup throws.
                putString("name", title[position])
            }
        }
    }
}

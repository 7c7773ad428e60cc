/*
 * Builds the detail pager's pages inside a parent fragment. Page 0 is a QuoteDetailFragment and
 * every later page is a RecentTradesFragment, each given its position under "index".
 */
package com.peltalix.www.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.peltalix.www.base.FragmentFactory
import com.peltalix.www.fragment.QuoteDetailFragment
import com.peltalix.www.fragment.RecentTradesFragment

class DetailPagerAdapter(fragment: Fragment, var title:List<String>) :
    FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int {
        // The page count is the size of the title list. With two titles, the pages are quote
        // detail at 0 and recent trades at 1.
        return title.size
    }

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            FragmentFactory.newClassInstance(QuoteDetailFragment::class.java)
                .apply {
                    arguments = Bundle().apply {
                        putInt("index", position)
                    }
                }
        }else {
            // Every position other than 0 lands here, so with three titles positions 1 and 2 are
            // both recent-trades pages, told apart only by index.
            FragmentFactory.newClassInstance(RecentTradesFragment::class.java).apply {
                arguments = Bundle().apply {
                    putInt("index", position)
                }
            }
        }
    }
}

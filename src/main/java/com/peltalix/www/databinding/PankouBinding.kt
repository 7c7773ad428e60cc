/*
 * Wraps an inflated pankou view that holds a SlidingTabLayout and a ViewPager2, both resolved once
 * in the constructor. The pair is handed to the caller to connect; nothing here links the tabs to
 * the pages.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2
import com.peltalix.www.R
import tablayout.SlidingTabLayout

/** Binding of layout pankou. */
class PankouBinding private constructor(private val root: View) : ViewBinding {
    val tabLayout: SlidingTabLayout = root.requireViewById(R.id.tab_layout)
    val viewPager: ViewPager2 = root.requireViewById(R.id.view_pager)

    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.pankou, parent, attachToParent))

        /**
         * bind takes the view as given and neither inflates nor attaches anything.
         */
        @JvmStatic
        fun bind(view: View) = PankouBinding(view)
    }
}

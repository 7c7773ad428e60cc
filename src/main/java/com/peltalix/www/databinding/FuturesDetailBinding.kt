/*
 * Wraps an inflated activity_futures_detail view and gives access to its title text and detail
 * pager. Both are looked up once, when the binding is built. Use inflate to create the view and
 * the binding together, or bind to wrap a view that already exists.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import androidx.viewpager.widget.ViewPager
import com.peltalix.www.R

/** Binding of layout activity_futures_detail. */
class FuturesDetailBinding private constructor(private val root: View) : ViewBinding {
    /**
     * requireViewById throws when the id is absent, so binding a view that lacks this id fails at
     * construction rather than on first use.
     */
    val tvTitle: TextView = root.requireViewById(R.id.tv_title)
    val viewPager: ViewPager = root.requireViewById(R.id.vp_detail)

    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.activity_futures_detail, parent, attachToParent))

        @JvmStatic
        fun bind(view: View) = FuturesDetailBinding(view)
    }
}

/*
 * Wraps an inflated fragment_market_list view: two lists, two header rows with their title texts,
 * and a pair of scroll arrow images. Every view is found once in the constructor, so the fields
 * stay fixed for the life of the binding. inflate builds the view and the binding together; bind
 * wraps a view that already exists.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.peltalix.www.R

/** Binding of layout fragment_market_list. */
class MarketListBinding private constructor(private val root: View) : ViewBinding {
    /**
     * rv and rvProduct are distinct RecyclerViews with separate ids, so configuring one leaves the
     * other untouched.
     */
    val rv: RecyclerView = root.requireViewById(R.id.rv)
    val rvProduct: RecyclerView = root.requireViewById(R.id.rv_product)
    val tvPrimaryHeader: TextView = root.requireViewById(R.id.tv_primary_header)
    val tvSecondaryHeader: TextView = root.requireViewById(R.id.tv_secondary_header)
    /**
     * If the layout lacks any of these ids, construction fails with an exception.
     */
    val ivScrollLeft: ImageView = root.requireViewById(R.id.iv_scroll_left)
    val ivScrollRight: ImageView = root.requireViewById(R.id.iv_scroll_right)
    val llPrimaryHeader: LinearLayout = root.requireViewById(R.id.ll_primary_header)
    val llSecondaryHeader: LinearLayout = root.requireViewById(R.id.ll_secondary_header)

    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.fragment_market_list, parent, attachToParent))

        @JvmStatic
        fun bind(view: View) = MarketListBinding(view)
    }
}

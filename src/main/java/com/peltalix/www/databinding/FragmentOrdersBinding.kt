/*
 * Binds the title text and the list container of fragment_orders, found by id when the binding is
 * built.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.peltalix.www.R

/** Binding of layout fragment_orders. */
class FragmentOrdersBinding private constructor(private val root: View) : ViewBinding {
    val title: TextView = root.requireViewById(R.id.orders_title)
    /**
     * The id must name a LinearLayout, or bind fails.
     */
    val list: LinearLayout = root.requireViewById(R.id.orders_list)

    override fun getRoot(): View = root

    companion object {
        /**
         * When attached, root is parent, because inflate then returns parent.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.fragment_orders, parent, attachToParent))

        @JvmStatic
        fun bind(view: View) = FragmentOrdersBinding(view)
    }
}

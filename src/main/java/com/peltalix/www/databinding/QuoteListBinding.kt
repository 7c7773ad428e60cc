/*
 * Wraps the quote_list view and its single RecyclerView, which is found once when the binding is
 * built. inflate creates the view; bind wraps an existing one.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.peltalix.www.R

/** Binding of layout quote_list. */
class QuoteListBinding private constructor(private val root: View) : ViewBinding {
    /**
     * Throws at construction if the view has no rv id.
     */
    val rv: RecyclerView = root.requireViewById(R.id.rv)

    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.quote_list, parent, attachToParent))

        @JvmStatic
        fun bind(view: View) = QuoteListBinding(view)
    }
}

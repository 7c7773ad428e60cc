/*
 * Wraps the Z layout's list and its SlidView letter bar. Unlike the other bindings, the
 * constructor is public and takes the views ready-made; bind is what looks them up from the root.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.peltalix.www.R
import com.peltalix.www.view.SlidView

/** Binding of layout Z: the services list and its letter bar. */
class ServicesFragmentBinding(private val root: View, val K2: RecyclerView, val L2: SlidView) : ViewBinding {
    override fun getRoot() = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            bind(inflater.inflate(R.layout.Z, parent, attach))

        /**
         * Both ids are resolved here, so a view missing either one fails inside bind.
         */
        @JvmStatic
        fun bind(view: View) = ServicesFragmentBinding(view, view.requireViewById(R.id.K2), view.requireViewById(R.id.L2))
    }
}

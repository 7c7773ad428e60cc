/*
 * One binding class stands for three list layouts, and each layout holds only one of its views.
 * The properties are getters, so every read does a fresh lookup, and only the view that the
 * wrapped layout contains can be read. inflate always produces the position layout.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.peltalix.www.R
import com.peltalix.www.view.PositionListView

/**
 * Binding of the three list layouts fragment_position_list (rvPosition), position (positionRv) and
 * i0 (K2, also called recyclerView); each layout holds one of these views, looked up when read.
 */
class PositionBinding private constructor(private val root: View) : ViewBinding {
    /**
     * Reading a property whose id the wrapped layout lacks throws from requireViewById at that
     * read, not when the binding is built.
     */
    val rvPosition: PositionListView get() = root.requireViewById(R.id.rvPosition)
    val positionRv: PositionListView get() = root.requireViewById(R.id.positionRv)
    val K2: RecyclerView get() = root.requireViewById(R.id.K2)
    /**
     * An alias: recyclerView returns the same lookup as K2.
     */
    val recyclerView: RecyclerView get() = K2

    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.position, parent, attachToParent))

        @JvmStatic
        fun bind(view: View) = PositionBinding(view)
    }
}

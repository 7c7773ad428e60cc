/*
 * Holds the PositionListView of fragment_position, found once when bound.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.peltalix.www.R
import com.peltalix.www.view.PositionListView

/** Binding of layout fragment_position. */
class FragmentPositionBinding private constructor(private val root: View) : ViewBinding {
    /**
     * A missing or wrongly typed rvPosition makes bind throw.
     */
    val rvPosition: PositionListView = root.requireViewById(R.id.rvPosition)

    override fun getRoot(): View = root

    companion object {
        /**
         * attachToParent true makes parent the root.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.fragment_position, parent, attachToParent))

        @JvmStatic
        fun bind(view: View) = FragmentPositionBinding(view)
    }
}

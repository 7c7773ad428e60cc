/*
 * Holds the single KLineView of fragment_kline, found when bound.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.peltalix.www.R
import com.peltalix.www.view.chart.KLineView

/** Binding of layout fragment_kline. */
class FragmentKlineBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Throws at bind time if klineView is missing from the layout.
     */
    val klineView: KLineView = rootView.requireViewById(R.id.klineView)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * When attached, inflate returns parent, so root becomes parent.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.fragment_kline, parent, attachToParent))

        @JvmStatic
        fun bind(view: View) = FragmentKlineBinding(view)
    }
}

/*
 * Binds the chart and the five tool text views of fragment_holding, each looked up once when the
 * binding is built.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.peltalix.www.R
import com.peltalix.www.view.chart.KLineView

/** Binding of layout fragment_holding. */
class FragmentHoldingBinding private constructor(private val root: View) : ViewBinding {
    /**
     * The view under this id must really be a KLineView; any other class fails the cast here.
     */
    val chart: KLineView = root.requireViewById(R.id.chart)
    val toolOrder: TextView = root.requireViewById(R.id.tool_order)
    val toolStop: TextView = root.requireViewById(R.id.tool_stop)
    val toolWarn: TextView = root.requireViewById(R.id.tool_warn)
    val toolAnalysis: TextView = root.requireViewById(R.id.tool_analysis)
    val toolLines: TextView = root.requireViewById(R.id.tool_lines)

    override fun getRoot(): View = root

    companion object {
        /**
         * With attachToParent true the returned view is parent, so getRoot gives parent.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.fragment_holding, parent, attachToParent))

        @JvmStatic
        fun bind(view: View) = FragmentHoldingBinding(view)
    }
}

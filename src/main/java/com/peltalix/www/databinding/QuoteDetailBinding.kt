package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.peltalix.www.R

/** Binding of layout h0. */
class QuoteDetailBinding private constructor(private val root: View) : ViewBinding {
    val sellPrice: TextView = root.findViewById(R.id.sell_price)
    val sellVolume: TextView = root.findViewById(R.id.sell_volume)
    val buyPrice: TextView = root.findViewById(R.id.buy_price)
    val buyVolume: TextView = root.findViewById(R.id.buy_volume)
    val latestPrice: TextView = root.findViewById(R.id.latest_price)
    val chg: TextView = root.findViewById(R.id.chg)
    val open: TextView = root.findViewById(R.id.open)
    val high: TextView = root.findViewById(R.id.high)
    val preClose: TextView = root.findViewById(R.id.pre_close)
    val preSettle: TextView = root.findViewById(R.id.pre_settle)
    val low: TextView = root.findViewById(R.id.low)
    val turnover: TextView = root.findViewById(R.id.turnover)
    val openInterest: TextView = root.findViewById(R.id.open_interest)
    val zt: TextView = root.findViewById(R.id.zt)
    val dt: TextView = root.findViewById(R.id.dt)
    val lastVolume: TextView = root.findViewById(R.id.last_volume)

    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.h0, parent, attachToParent))

        @JvmStatic
        fun bind(view: View) = QuoteDetailBinding(view)
    }
}

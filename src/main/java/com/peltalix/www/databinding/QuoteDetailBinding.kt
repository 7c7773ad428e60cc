/*
 * Wraps the h0 quote detail view and its sixteen text fields. These cover price and volume for
 * both sides, the latest price and change, open, high, low, previous close and settle, turnover,
 * open interest, zt, dt and last volume. All are looked up once, when the binding is constructed.
 * inflate builds the view and the binding together; bind wraps an existing view.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.peltalix.www.R

/** Binding of layout h0. */
class QuoteDetailBinding private constructor(private val root: View) : ViewBinding {
    /**
     * A view missing any of these ids makes construction throw, so a wrong view fails inside bind.
     */
    val sellPrice: TextView = root.requireViewById(R.id.sell_price)
    val sellVolume: TextView = root.requireViewById(R.id.sell_volume)
    val buyPrice: TextView = root.requireViewById(R.id.buy_price)
    val buyVolume: TextView = root.requireViewById(R.id.buy_volume)
    val latestPrice: TextView = root.requireViewById(R.id.latest_price)
    val chg: TextView = root.requireViewById(R.id.chg)
    val open: TextView = root.requireViewById(R.id.open)
    val high: TextView = root.requireViewById(R.id.high)
    val preClose: TextView = root.requireViewById(R.id.pre_close)
    val preSettle: TextView = root.requireViewById(R.id.pre_settle)
    val low: TextView = root.requireViewById(R.id.low)
    val turnover: TextView = root.requireViewById(R.id.turnover)
    val openInterest: TextView = root.requireViewById(R.id.open_interest)
    val zt: TextView = root.requireViewById(R.id.zt)
    val dt: TextView = root.requireViewById(R.id.dt)
    val lastVolume: TextView = root.requireViewById(R.id.last_volume)

    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.h0, parent, attachToParent))

        @JvmStatic
        fun bind(view: View) = QuoteDetailBinding(view)
    }
}

/*
 * Wraps the e0 trade panel view: a ViewPager2, one EditText, and many text and plain views. All of
 * them are resolved once, when the binding is constructed. inflate creates the view and the
 * binding together; bind wraps an existing view.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2
import com.peltalix.www.R

/** Binding of layout e0 (TradeFragment); each clickable view carries the id its onClick case names. */
class TradeFragmentBinding private constructor(private val root: View) : ViewBinding {
    /**
     * A missing id makes requireViewById throw, so construction fails for any view that lacks one
     * of these ids.
     */
    val x3: ViewPager2 = root.requireViewById(R.id.x3)
    /**
     * The property name and the id looked up differ here; the id argument is what must match the
     * layout.
     */
    val h3: EditText = root.requireViewById(R.id.N5)
    val d3: TextView = root.requireViewById(R.id.d3)
    val o3: TextView = root.requireViewById(R.id.o3)
    val p3: TextView = root.requireViewById(R.id.p3)
    val K2: TextView = root.requireViewById(R.id.K2)
    val L2: TextView = root.requireViewById(R.id.L2)
    val X2: TextView = root.requireViewById(R.id.X2)
    val Y2: TextView = root.requireViewById(R.id.Y2)
    val N2: TextView = root.requireViewById(R.id.N2)
    val r3: TextView = root.requireViewById(R.id.r3)
    val g3: TextView = root.requireViewById(R.id.g3)
    val e3: TextView = root.requireViewById(R.id.e3)
    val s3: TextView = root.requireViewById(R.id.s3)
    val S2: TextView = root.requireViewById(R.id.S2)
    val W2: TextView = root.requireViewById(R.id.W2)
    val l3: TextView = root.requireViewById(R.id.l3)
    val O2: TextView = root.requireViewById(R.id.O2)
    val V2: TextView = root.requireViewById(R.id.V2)
    val Q2: TextView = root.requireViewById(R.id.Q2)
    val c3: TextView = root.requireViewById(R.id.c3)
    val j3: TextView = root.requireViewById(R.id.j3)
    /**
     * From here on, names and ids often differ (T2 reads period_label, U2 reads T2). When tracing
     * a view, search by the id argument, not the property name.
     */
    val T2: TextView = root.requireViewById(R.id.period_label)
    val U2: TextView = root.requireViewById(R.id.T2)
    val y3: TextView = root.requireViewById(R.id.T8)
    /**
     * These entries are typed as plain View, so only View members such as click listeners and
     * visibility are reachable without a cast.
     */
    val P2: View = root.requireViewById(R.id.r0)
    val R2: View = root.requireViewById(R.id.W0)
    val k3: View = root.requireViewById(R.id.b6)
    val n3: View = root.requireViewById(R.id.L6)
    val t3: View = root.requireViewById(R.id.d7)
    val i3: View = root.requireViewById(R.id.O5)
    val m3: View = root.requireViewById(R.id.K6)
    val M2: View = root.requireViewById(R.id.i0)
    val q3: View = root.requireViewById(R.id.Q6)
    val f3: View = root.requireViewById(R.id.E5)
    /** The lots and price boxes as DismissListener names them. */
    val buyTab: View get() = t3
    /**
     * buyTab and sellTab are getters that return the t3 and i3 objects; they make no lookup of
     * their own.
     */
    val sellTab: View get() = i3

    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.e0, parent, attachToParent))

        @JvmStatic
        fun bind(view: View) = TradeFragmentBinding(view)
    }
}

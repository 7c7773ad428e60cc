/*
 * Inflates the picker layout, shows it from the bottom and exposes its list through contentView(),
 * so the caller can set the adapter before calling show().
 */
package com.peltalix.www.popwindow

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.peltalix.www.R
import razerdp.basepopup.BasePopupWindow

/** Contract picker of the trade panel: the list N2 that its caller fills with the contracts. */
class OrderOptionContractPopWindow(context: Context) : BasePopupWindow(context) {

    /** The views of the content. */
    class Content(root: View) {
        /**
         * requireViewById throws if the layout has no N2 view, so a layout change fails when the
         * popup is built, not later.
         */
        val N2: RecyclerView = root.requireViewById(R.id.N2)
    }

    private val content: Content

    init {
        setContentView(R.layout.order_option_contract)
        setPopupGravity(Gravity.BOTTOM)
        content = Content(contentView)
    }

    fun contentView() = content

    fun show() = showPopupWindow()
}

/*
 * The two buttons have fixed handlers that call whatever actions are stored in two slots, then
 * dismiss. The setters replace the slots, so the last setter wins. setCallback fills both slots,
 * while the confirm setters leave the cancel action untouched.
 */
package com.peltalix.www.popwindow

import android.content.Context
import android.view.View
import android.widget.TextView
import com.peltalix.www.R
import razerdp.basepopup.BasePopupWindow

/** The confirm dialog: a title, a text, cancel (dismisses) and confirm (runs the confirm listener, then dismisses). */
class DefaultPopWindow(context: Context) : BasePopupWindow(context) {
    /** The listener form with a cancel action as well. */
    interface PopWindowCallback {
        fun confirm()
        fun cancel()
    }

    fun interface OnConfirmListener {
        fun onConfirm()
    }

    /**
     * Both default to doing nothing, so a click before any listener is set just dismisses.
     */
    private var onConfirm: () -> Unit = {}
    private var onCancel: () -> Unit = {}

    init {
        setContentView(R.layout.pop_default)
        findViewById<View>(R.id.tv_pop_confirm).setOnClickListener {
            // The action runs before dismiss, so it runs while the popup is still showing.
            onConfirm()
            dismiss()
        }
        findViewById<View>(R.id.tv_pop_cancel).setOnClickListener {
            onCancel()
            dismiss()
        }
    }

    fun setContent(title: String, content: CharSequence) {
        findViewById<TextView>(R.id.tv_pop_title).text = title
        findViewById<TextView>(R.id.tv_pop_content).text = content
    }

    fun setConfirmListener(listener: () -> Unit) {
        onConfirm = listener
    }
    /**
     * Adapts the fun interface to the lambda slot and replaces any confirm action set earlier,
     * including one from setCallback.
     */
    fun setOnConfirmListener(listener: OnConfirmListener) = setConfirmListener(listener::onConfirm)
    fun setCallback(callback: PopWindowCallback) {
        onConfirm = callback::confirm
        onCancel = callback::cancel
    }

    fun show() = showPopupWindow()
}

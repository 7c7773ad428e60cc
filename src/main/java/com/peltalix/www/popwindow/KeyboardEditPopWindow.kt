/*
 * Forwards each key press to the listener set by setKeypadListener, and every key click does
 * nothing until one is set. Cancel and done also dismiss, but only through that listener path, so
 * without a listener they do not close the popup. setMode switches between the price and lots
 * layouts by hiding keys. setHint sets the label above the keys.
 */
package com.peltalix.www.popwindow

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.peltalix.www.R
import razerdp.basepopup.BasePopupWindow

/**
 * Keypad for the trade panel's lots (mode 1: digits, backspace, plus and minus) and price (mode 0: also
 * the point and the keys that fill a quote or a price mode). Each key is handed to the keypad listener.
 */
class KeyboardEditPopWindow(context: Context) : BasePopupWindow(context) {

    interface KeypadKeyListener {
        fun onDigitEntered(digit: String)
        fun onBackspace()
        fun increaseValue()
        fun decreaseValue()
        fun fillLastPrice()
        fun onCancelNoAction()
        fun fillBestBid()
        fun onHoldNoAction()
        fun fillBestQuotes()
        fun fillBestAsk()
        fun onReleaseNoAction()
        fun onExtraKeyNoAction()
        fun setPriceToReset()
        fun setPriceToLimit()
        fun setPriceToMarket()
        fun dismiss()
    }

    private var listener: KeypadKeyListener? = null

    init {
        setContentView(R.layout.keyboard_edit)
        setPopupGravity(Gravity.BOTTOM)
        val digits = listOf(R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9)
        // The list index is the digit sent, so the ids must stay ordered key_0 to key_9.
        digits.forEachIndexed { digit, id -> onKey(id) { it.onDigitEntered(digit.toString()) } }
        onKey(R.id.key_point) { it.onDigitEntered(".") }
        onKey(R.id.key_back) { it.onBackspace() }
        onKey(R.id.key_plus) { it.increaseValue() }
        onKey(R.id.key_minus) { it.decreaseValue() }
        onKey(R.id.key_last) { it.fillLastPrice() }
        onKey(R.id.key_bid) { it.fillBestBid() }
        onKey(R.id.key_ask) { it.fillBestAsk() }
        onKey(R.id.key_best) { it.fillBestQuotes() }
        onKey(R.id.key_reset) { it.setPriceToReset() }
        onKey(R.id.key_limit) { it.setPriceToLimit() }
        onKey(R.id.key_market) { it.setPriceToMarket() }
        onKey(R.id.key_extra) { it.onExtraKeyNoAction() }
        onKey(R.id.key_cancel) { it.onCancelNoAction(); dismiss() }
        // The listener's own dismiss runs first, then the popup closes.
        onKey(R.id.key_done) { it.dismiss(); dismiss() }
        // Holding backspace and letting it go are handed on too.
        val back = findViewById<View>(R.id.key_back)
        // Returning true consumes the long press, so no backspace click fires when the finger
        // lifts after a hold.
        back.setOnLongClickListener { listener?.onHoldNoAction(); true }
        // Returning false leaves the touch to the view, so click and long press still work.
        // Release is reported on every lift, after short taps too; a cancelled gesture is not
        // reported.
        back.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) listener?.onReleaseNoAction()
            false
        }
    }

    private fun onKey(id: Int, action: (KeypadKeyListener) -> Unit) {
        findViewById<View>(id).setOnClickListener { listener?.let(action) }
    }

    fun setKeypadListener(l: KeypadKeyListener) {
        listener = l
    }

    /** Mode 0 is the price keypad, any other mode the lots keypad. */
    fun setMode(mode: Int) {
        // Any mode other than 0 hides the price keys and the point, so lots take no decimal point;
        // GONE also frees their space.
        val price = if (mode == 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.price_keys).visibility = price
        findViewById<View>(R.id.key_point).visibility = price
    }

    fun setHint(hint: String) {
        findViewById<TextView>(R.id.keypad_hint).text = hint
    }

    fun show() = showPopupWindow()
}

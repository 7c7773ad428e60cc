/*
 * Once the popup closes, resets the background of the trade tab picked by the fragment's
 * tradeDirection: 0 picks the buy tab, and any other value picks the sell tab.
 */
package com.peltalix.www.fragment

import com.peltalix.www.R
import razerdp.basepopup.BasePopupWindow

class DismissListener(val fragment: TradeFragment) : BasePopupWindow.OnDismissListener() {
    override fun onDismiss() {
        if (fragment.tradeDirection == 0) {
            fragment.binding.buyTab.setBackgroundResource(R.drawable.c)
        } else {
            fragment.binding.sellTab.setBackgroundResource(R.drawable.c)
        }
    }
}

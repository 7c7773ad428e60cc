package com.peltalix.www.fragment

import com.peltalix.www.R
import razerdp.basepopup.BasePopupWindow

class DismissListener(val fragment: TradeFragment) : BasePopupWindow.OnDismissListener() {
    override fun onDismiss() {
        // An inputTarget of 0 restores the lots box t3; any other value restores the price box i3.
        if (fragment.inputTarget == 0) {
            fragment.binding.t3.setBackgroundResource(R.drawable.c)
        } else {
            fragment.binding.i3.setBackgroundResource(R.drawable.c)
        }
    }
}

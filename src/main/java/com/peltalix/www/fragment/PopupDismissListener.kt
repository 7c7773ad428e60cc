/*
 * Restores n3's background to drawable c on the fragment's binding whenever the keyboard popup is
 * dismissed.
 */
package com.peltalix.www.fragment

import com.peltalix.www.R
import razerdp.basepopup.BasePopupWindow

/**
 * 键盘弹窗消失时的监听器
 * 恢复 n3 的背景
 */
class PopupDismissListener(
    private val fragment: TradeFragment
) : BasePopupWindow.OnDismissListener() {

    override fun onDismiss() {
        fragment.binding.n3.setBackgroundResource(R.drawable.c)
    }
}

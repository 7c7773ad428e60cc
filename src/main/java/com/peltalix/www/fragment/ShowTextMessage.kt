/*
 * Toasts the given text; apiCallerCoroutine uses it for codes without their own branch.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

internal fun showTextMessage(message: String) {
    ToastUtils.showToast(message)
}

/*
 * Toasts the fixed text "param error", shown by apiCallerCoroutine for code 400.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

internal fun showParamError() {
    ToastUtils.showToast("param error")
}

/*
 * Toasts the fixed text "server error", shown by apiCallerCoroutine for code 500.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

internal fun showServerError() {
    ToastUtils.showToast("server error")
}

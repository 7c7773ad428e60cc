/*
 * Shows the fixed text "server error" as a toast.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

internal fun showServerErrorCoroutine() {
    ToastUtils.showToast("server error")
}

/*
 * Shows the fixed text "param error" as a toast.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

internal fun showParamErrorCoroutine() {
    ToastUtils.showToast("param error")
}

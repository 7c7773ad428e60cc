/*
 * Shows the fixed "param error" text as a toast when called.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

fun showParamErrorToast() {
    ToastUtils.showToast("param error")
}

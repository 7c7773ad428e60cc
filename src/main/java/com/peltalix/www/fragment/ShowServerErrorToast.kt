/*
 * Shows the fixed "server error" text as a toast when called.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

fun showServerErrorToast() {
    ToastUtils.showToast("server error")
}

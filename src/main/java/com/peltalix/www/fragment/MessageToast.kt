/*
 * Passes the given text unchanged to ToastUtils.showToast.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

internal suspend inline fun MessageToast(msg: String) {
    ToastUtils.showToast(msg)
}

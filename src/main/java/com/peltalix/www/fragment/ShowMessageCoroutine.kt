/*
 * Shows the given text as a toast through ToastUtils.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

internal fun showMessageCoroutine(message: String) {
    ToastUtils.showToast(message)
}

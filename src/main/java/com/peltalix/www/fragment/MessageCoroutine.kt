/*
 * Shows the message given at construction as a toast.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

class MessageCoroutine(private val message: String) {
    operator fun invoke() {
        ToastUtils.showToast(message)
    }
}

/*
 * Holds a fixed message and shows it as a toast each time it is invoked.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

class MessageToastCoroutine(
    private val message: String
) {
    suspend operator fun invoke() {
        ToastUtils.showToast(message)
    }
}

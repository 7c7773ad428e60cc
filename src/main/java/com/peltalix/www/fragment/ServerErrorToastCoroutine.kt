/*
 * Each invocation shows the fixed "server error" text as a toast.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

class ServerErrorToastCoroutine {
    suspend operator fun invoke() {
        ToastUtils.showToast("server error")
    }
}

/*
 * Shows a fixed "server error" toast; ApiCallCoroutine uses it for code 500.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

class ServerErrorCoroutine {
    operator fun invoke() {
        ToastUtils.showToast("server error")
    }
}

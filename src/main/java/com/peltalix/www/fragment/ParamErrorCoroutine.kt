/*
 * Shows a fixed "param error" toast; ApiCallCoroutine uses it for code 400.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

class ParamErrorCoroutine {
    operator fun invoke() {
        ToastUtils.showToast("param error")
    }
}

/*
 * Each invocation shows the fixed "param error" text as a toast.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

class ParamErrorToastCoroutine {
    suspend operator fun invoke() {
        ToastUtils.showToast("param error")
    }
}

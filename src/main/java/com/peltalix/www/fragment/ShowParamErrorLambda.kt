/*
 * Shows a fixed "param error" toast for errorCode 400.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

internal class ShowParamErrorLambda {

    suspend operator fun invoke() {
        ToastUtils.showToast("param error")
    }
}

/*
 * Shows a fixed "server error" toast for errorCode 500.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

internal class ShowServerErrorLambda {

    suspend operator fun invoke() {
        ToastUtils.showToast("server error")
    }
}

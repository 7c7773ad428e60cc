/*
 * Passes the fixed text "param error" to ToastUtils.showToast; TimeLinePageLoader calls it for
 * errorCode 400.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

internal suspend fun ParamErrorToast() {
    ToastUtils.showToast("param error")
}

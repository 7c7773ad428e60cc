/*
 * Passes the fixed text "server error" to ToastUtils.showToast; TimeLinePageLoader calls it for
 * errorCode 500.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

internal suspend fun ServerErrorToast() {
    ToastUtils.showToast("server error")
}

/*
 * Shows the result's message as a toast through ToastUtils.
 */
package com.peltalix.www.fragment

import com.peltalix.www.bean.HttpResult
import com.peltalix.www.utils.ToastUtils

class ResultMessageToastCoroutine(
    private val result: HttpResult<Any>
) {
    suspend operator fun invoke() {
        ToastUtils.showToast(result.message)
    }
}

/*
 * Shows the message of any HttpResult, whatever its type parameter, as a toast.
 */
package com.peltalix.www.fragment

import com.peltalix.www.bean.HttpResult
import com.peltalix.www.utils.ToastUtils

class ErrorResultCoroutine(private val result: HttpResult<*>) {
    operator fun invoke() {
        ToastUtils.showToast(result.message)
    }
}

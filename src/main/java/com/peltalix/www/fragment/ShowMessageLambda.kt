/*
 * Shows the result's message field as a toast, which GetPageListLambda uses for errorCode 4000.
 */
package com.peltalix.www.fragment

import com.peltalix.www.bean.HttpResult
import com.peltalix.www.utils.ToastUtils

internal class ShowMessageLambda(private val result: HttpResult<*>) {

    suspend operator fun invoke() {
        ToastUtils.showToast(result.message)
    }
}

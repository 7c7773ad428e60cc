/*
 * Toasts an ExchangeBean HttpResult's message, like ErrorResultCoroutine but typed and visible
 * only within this module.
 */
package com.peltalix.www.fragment

import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.utils.ToastUtils

internal class ResultMessageCoroutine(private val result: HttpResult<ExchangeBean>) {
    operator fun invoke() {
        ToastUtils.showToast(result.message)
    }
}

/*
 * Toasts a result's message; unlike the wildcard variant, it accepts only ExchangeBean results.
 */
package com.peltalix.www.fragment

import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.utils.ToastUtils

internal fun showResultMessage(result: HttpResult<ExchangeBean>) {
    ToastUtils.showToast(result.message)
}

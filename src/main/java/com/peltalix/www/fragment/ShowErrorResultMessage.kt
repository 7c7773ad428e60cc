/*
 * Toasts the message of an HttpResult with any payload type.
 */
package com.peltalix.www.fragment

import com.peltalix.www.bean.HttpResult
import com.peltalix.www.utils.ToastUtils

internal fun showErrorResultMessage(result: HttpResult<*>) {
    ToastUtils.showToast(result.message)
}

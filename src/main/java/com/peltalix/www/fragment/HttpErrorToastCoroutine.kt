/*
 * Shows the message carried by an HttpResult of any type as a toast.
 */
package com.peltalix.www.fragment

import com.peltalix.www.bean.HttpResult
import com.peltalix.www.utils.ToastUtils

fun showHttpErrorToast(result: HttpResult<*>) {
    ToastUtils.showToast(result.message)
}

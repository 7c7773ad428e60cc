/*
 * Passes the message field of any HttpResult, whatever its data type, to ToastUtils.showToast.
 */
package com.peltalix.www.fragment

import com.peltalix.www.bean.HttpResult
import com.peltalix.www.utils.ToastUtils

internal suspend fun ResultMessageToast(rs: HttpResult<*>) {
    ToastUtils.showToast(rs.message)
}

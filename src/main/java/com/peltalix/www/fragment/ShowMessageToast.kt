/*
 * Passes a network message, which may be null, straight to the toast helper.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

fun showMessageToast(networkMsg: String?) {
    ToastUtils.showToast(networkMsg)
}

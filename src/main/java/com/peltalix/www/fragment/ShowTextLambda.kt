/*
 * Shows the given text as a toast, and GetPageListLambda passes only non-null messages.
 */
package com.peltalix.www.fragment

import com.peltalix.www.utils.ToastUtils

internal class ShowTextLambda(private val text: String?) {

    suspend operator fun invoke() {
        ToastUtils.showToast(text)
    }
}

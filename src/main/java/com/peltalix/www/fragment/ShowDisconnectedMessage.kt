/*
 * Dismisses the fragment's contract popup and toasts a message without saving anything. When
 * isMainConnection is 1 the text starts with the product name and an extra string, otherwise with
 * the contract name.
 */
package com.peltalix.www.fragment

import com.peltalix.www.R
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.utils.ToastUtils

internal fun showDisconnectedMessage(fragment: MarketListFragment, bean: ExchangeBean) {
    fragment.contractPopup.dismiss()
    if (bean.isMainConnection == 1) {
        ToastUtils.showToast(bean.productName+fragment.mContext.getString(
            R.string.fa)+fragment.mContext.getString(R.string.X8)+fragment.mContext.getString(R.string.q7))
    } else {
        ToastUtils.showToast(
            bean.contractName+fragment.mContext.getString(R.string.X8)+fragment.mContext.getString(R.string.q7))
    }
}

/*
 * Dismisses the fragment's contract popup, clears the bean's option flag and saves the bean under
 * contractCode plus isMainConnection. It then toasts: when isMainConnection is 1 the text starts
 * with the product name, otherwise with the contract name.
 */
package com.peltalix.www.fragment

import com.peltalix.www.R
import com.peltalix.www.app.AppCache
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.utils.ToastUtils

internal fun showConnectionClosed(fragment: MarketListFragment,bean: ExchangeBean) {
    fragment.contractPopup.dismiss()
    bean.option = false
    AppCache.saveContract(bean.contractCode+bean.isMainConnection, bean)
    if (bean.isMainConnection == 1) {
        ToastUtils.showToast(bean.productName+fragment.mContext.getString(
            R.string.fa)+fragment.mContext.getString(R.string.X8)+fragment.mContext.getString(R.string.V5))
    } else {
        ToastUtils.showToast(
            bean.contractName+fragment.mContext.getString(R.string.X8)+fragment.mContext.getString(R.string.V5))
    }
}

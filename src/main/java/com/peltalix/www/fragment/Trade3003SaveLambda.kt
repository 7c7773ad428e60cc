/*
 * Shows loading on the fragment, waits 500 ms, then saves the returned trade data under the
 * current account and refreshes the page.
 */
package com.peltalix.www.fragment

import com.peltalix.www.app.AppStore
import com.peltalix.www.app.LoginCache
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.Trade3003Bean
import kotlinx.coroutines.delay

/**
 * 调用 showLoading 并延迟 500 毫秒后，保存交易数据并刷新页面。
 *
 * @param result 服务器返回的交易数据
 */
class Trade3003SaveLambda(
    private val fragment: HoldingFragment,
    private val result: HttpResult<Trade3003Bean>
)  {

    suspend operator fun invoke() {
        fragment.showLoading()
        delay(500L)
        // When data is null, both the save and the refresh are skipped.
        result.data?.let { trade3003Bean ->
            AppStore.save(LoginCache.getAccount(), trade3003Bean)
            fragment.refreshPage(false, "3003")
        }
    }
}

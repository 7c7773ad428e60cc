/*
 * Runs the trade query on the service picked by the fragment's trade URL and turns any thrown
 * error into a result through the error mapper. It then acts on the error code and returns the
 * same result to the caller. Login screens and toasts run on the main dispatcher, while codes
 * 4001, 4002 and 504 are only logged.
 */
package com.peltalix.www.fragment

import android.content.Context
import android.content.Intent
import com.orhanobut.hawk.Hawk
import com.peltalix.www.activity.FingerprintLoginActivity
import com.peltalix.www.activity.LoginActivity
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.Trade3003Bean
import com.peltalix.www.http.ApiClient
import com.peltalix.www.utils.LogUtils
import com.peltalix.www.utils.ToastUtils
import http.HttpErrorMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 执行网络请求获取交易数据，统一处理业务错误码和网络异常。
 *
 * 1. 通过 ApiClient 获取服务并调用 queryTrade3003 获取 HttpResult，异常时转换为错误结果并记录日志。
 * 2. HttpResult.errorCode == 0 表示成功，其它 errorCode 分别处理：
 *  - -1 -> 在主线程跳转登录页面（开启指纹登录且登录缓存不为空列表时跳转指纹登录页面）
 *  - 400 / 500 / 4000 及其它业务错误 -> 在主线程通过 toast 展示提示
 *  - 504 / 4001 / 4002 -> 记录日志
 */
class TradeApiCallLambda(
    private val context: Context?,
    private val fragment: HoldingFragment,
    private val params: Map<String, Any>
) {

    suspend operator fun invoke(): HttpResult<Trade3003Bean> {
        val result = try {
            ApiClient.getService(fragment.tradeUrl).queryTrade3003(params)
        } catch (e: Throwable) {
            val r = HttpErrorMapper.map(context, e)
            LogUtils.error("ApiCaller", e.message)
            r
        }
        when (result.errorCode) {
            0 -> { }
            -1 -> {
                withContext(Dispatchers.Main) {
                    if (AppSettings.isFingerprintEnabled()) {
                        // A null cache list gives null, which is not 0, so it also opens the
                        // fingerprint screen. Only an empty list falls through to the normal
                        // login.
                        if (LoginCache.getLoginCaches()?.size != 0) {
                            context?.startActivity(Intent(context, FingerprintLoginActivity::class.java))
                            return@withContext
                        }
                    }
                    context?.startActivity(Intent(context, LoginActivity::class.java))
                }
            }
            4000 -> {
                // The toast shows only when the stored networkStatus is 1, and 1 is also the
                // default when nothing is stored.
                val networkStatus = Hawk.get("networkStatus", 1)
                if (networkStatus == 1) {
                    withContext(Dispatchers.Main) { ToastUtils.showToast(result.message) }
                }
            }
            4001 -> LogUtils.warn("网络连接超时或者网络连接不可达")
            4002 -> LogUtils.error("IO异常")
            400  -> withContext(Dispatchers.Main) { ToastUtils.showToast("param error") }
            500  -> withContext(Dispatchers.Main) { ToastUtils.showToast("server error") }
            504  -> LogUtils.warn("断网中，没有网络缓存")
            else -> {
                // Codes not listed above show a toast only when the message is non-null.
                result.message?.let { msg ->
                    withContext(Dispatchers.Main) { ToastUtils.showToast(msg) }
                }
            }
        }
        return result
    }
}

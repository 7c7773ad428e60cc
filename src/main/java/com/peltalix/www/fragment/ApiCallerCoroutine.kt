/*
 * Sends a watchlist-add request and always returns one HttpResult. A thrown error is first turned
 * into a mapped result, and then the error code picks the reaction. Toasts and the login screen
 * are switched onto the main dispatcher. Codes that are only logged stay on the caller's
 * dispatcher.
 */
package com.peltalix.www.fragment

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.orhanobut.hawk.Hawk
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.http.ApiClient
import com.peltalix.www.utils.LogUtils
import http.HttpErrorMapper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun apiCallerCoroutine(
    context: Context,fragment: MarketListFragment,
    request: JSONObject
): HttpResult<ExchangeBean> {
    // 调用接口
    var result: HttpResult<ExchangeBean>
    try {

        // The service is built from the fragment's context. The context parameter is used only for
        // error mapping and the login screen.
        result = ApiClient.getService(fragment.mContext).addWatchlist(request)
    } catch (e: Throwable) {
        // Every other Throwable is mapped, so the code check below still runs; a cancellation
        // goes on to the caller.
        if (e is CancellationException) throw e
        result = HttpErrorMapper.map(context, e)
        LogUtils.error("ApiCaller", e.message)
    }
    // 检查 HTTP 返回错误码
    when (result.errorCode) {
        -1 -> {
            withContext(Dispatchers.Main) {
                openLoginScreen(context)
            }
        }
        400 -> {
            withContext(Dispatchers.Main) {
                showParamError()
            }
        }
        500 -> {
            withContext(Dispatchers.Main) { showServerError() }
        }
        4000 -> {
            // Hawk returns the default 1 when no networkStatus was stored, so the toast shows
            // unless some other value was saved.
            if (Hawk.get(
                    "networkStatus",
                    1
                ) == 1
            ) {
                withContext(Dispatchers.Main) {
                    showErrorResultMessage(result)
                }
            }
        }
        4001 -> {
            LogUtils.warn("网络连接超时或者网络连接不可达")
        }
        4002 -> {
            LogUtils.info("IO异常")
        }
        504 -> {
            LogUtils.warn("断网中，没有网络缓存")
        }
        0 -> {
        }
        else -> {
            // A null message shows nothing. Code 0 and the log-only codes never reach this branch.
            result.message?.let { // 显示错误消息
                withContext(Dispatchers.Main) {
                    showTextMessage(
                        it
                    )
                }
            }
        }
    }
    return result
}

/*
 * Sends a watchlist-removal request with the given JSON params and reacts to a failed result by
 * its errorCode: some codes show a toast on the main thread, others are only logged. The same
 * HttpResult is returned in every case.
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

class ApiCallCoroutine(
    private val context: Context?,
    private val fragment: MarketListFragment,
    private val params: JSONObject
) {
    /**
     * Exceptions from the request, other than a cancellation, are turned into an HttpResult by
     * HttpErrorMapper instead of propagating, so a result is returned. Callers must still check
     * errorCode, because failures are returned too.
     */
    suspend operator fun invoke(): HttpResult<ExchangeBean> {
        val v: HttpResult<ExchangeBean> = try {
            // The API client is built from the fragment's mContext, while the context property is
            // used only for error mapping and the login redirect.
            ApiClient.getApi(fragment.mContext)
                .removeWatchlist(params)
        } catch (e: Throwable) {
            // Rethrowing keeps coroutine cancellation working; otherwise a cancelled caller would
            // carry on with an error result.
            if (e is CancellationException) throw e
            val errorResult = HttpErrorMapper.map(context, e)
            LogUtils.error("ApiCaller", e.message)
            errorResult
        }
        // Zero counts as success, so nothing is shown or logged.
        if (v.errorCode != 0) {
            when (v.errorCode) {
                500 -> withContext(Dispatchers.Main) {
                    ServerErrorCoroutine().invoke()
                }

                -1 -> withContext(Dispatchers.Main) {
                    LoginRedirectCoroutine(context).invoke()
                }

                // The toast appears only when the stored networkStatus, read with a default of 1,
                // equals 1.
                4000 -> if (Hawk.get("networkStatus", 1) == 1) {
                    withContext(Dispatchers.Main) {
                        ErrorResultCoroutine(v).invoke()
                    }
                }

                400 -> withContext(Dispatchers.Main) {
                    ParamErrorCoroutine().invoke()
                }

                // Codes 504, 4001 and 4002 are only logged, with no toast.
                504 -> LogUtils.info("断网中，没有网络缓存")
                4001 -> LogUtils.info("网络连接超时或者网络连接不可达")
                4002 -> LogUtils.error("IO异常")
                else -> {
                    // Any other nonzero code toasts the server message, and nothing happens when
                    // it is null.
                    val message = v.message
                    if (message != null) {
                        withContext(Dispatchers.Main) {
                            MessageCoroutine(message).invoke()
                        }
                    }
                }
            }
        }
        return v
    }
}

/*
 * Sends a cancel request for one order and reacts to the result's error code. A thrown error is
 * first turned into a result by HttpErrorMapper. Codes 400, 500, -1 and 4000 then lead to a toast
 * or a login redirect on the main thread. Codes 4001, 4002 and 504 are only logged, and any other
 * non-zero code shows the result's message. The result is returned in every case, so the caller
 * can act on success.
 */
package com.peltalix.www.fragment

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.github.chart.entities.OrderEntity
import com.orhanobut.hawk.Hawk
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.http.ApiClient
import com.peltalix.www.utils.LogUtils
import http.HttpErrorMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CancelOrderCoroutine(
    private val context: Context,
    private val entity: OrderEntity,
    private val fragment: OrdersFragment
) {
    suspend operator fun invoke(): HttpResult<Any> {
        // A failed request is mapped to an error result and then handled like any other error code
        val result: HttpResult<Any> = try {
            // The request body carries only the order id, under "orderId".
            val requestData = JSONObject()
            requestData["orderId"] = entity.id
            // The service is built from the fragment's context, while the error mapper below uses
            // the constructor context.
            ApiClient.getService(fragment.mContext).cancelOrder(requestData)
        } catch (e: Throwable) {
            val error = HttpErrorMapper.map(context, e)
            LogUtils.error("ApiCaller", e.message)
            error
        }
        // Zero means success: no feedback runs and the result is returned as is.
        if (result.errorCode != 0) {
            when {
                result.errorCode == 400 -> {
                    // Each UI step is switched to Dispatchers.Main, so it runs on the main thread
                    // whichever dispatcher calls invoke.
                    withContext(Dispatchers.Main) {
                        ParamErrorToastCoroutine().invoke()
                    }
                }

                result.errorCode == 500 -> {
                    withContext(Dispatchers.Main) {
                        ServerErrorToastCoroutine().invoke()
                    }
                }

                result.errorCode == -1 -> {
                    withContext(Dispatchers.Main) {
                        // Code -1 hands control to LoginRedirectCoroutine with the constructor
                        // context.
                        LoginRedirectCoroutine(context).invoke()
                    }
                }

                result.errorCode == 4000 -> {
                    // Only shown while the stored network status flag is 1
                    if ((Hawk.get<Int>("networkStatus", 1)) == 1) {
                        withContext(Dispatchers.Main) {
                            ResultMessageToastCoroutine(result).invoke()
                        }
                    }
                }

                result.errorCode == 4001 -> {
                    LogUtils.warn("网络连接超时或者网络连接不可达")
                }

                result.errorCode == 4002 -> {
                    LogUtils.error("IO异常")
                }

                result.errorCode == 504 -> {
                    LogUtils.warn("断网中，没有网络缓存")
                }

                else -> {
                    // An unlisted code whose message is null gives no feedback at all.
                    result.message?.let { message ->
                        withContext(Dispatchers.Main) {
                            MessageToastCoroutine(message).invoke()
                        }
                    }
                }
            }
        }
        return result
    }

}

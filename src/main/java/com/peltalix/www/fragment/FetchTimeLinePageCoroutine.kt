/*
 * Loads one page of time-line or K-line entries for the fragment's current period, and reacts to a
 * failed result. The service call is chosen by the period type. Each call sends
 * fragment.requestParams() with pageSize and endDate added. Any Throwable from the request is
 * passed to HttpErrorMapper.map, and its result is used instead. When retCode is non-zero,
 * errorCode decides the reaction: toasts and navigation switch to Dispatchers.Main, while logging
 * runs in place. The result is returned in every case, so callers check retCode themselves.
 */
package com.peltalix.www.fragment

import android.content.Context
import com.orhanobut.hawk.Hawk
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.PageListBean
import com.peltalix.www.bean.TimeLineBean
import com.peltalix.www.http.ApiClient
import com.peltalix.www.utils.LogUtils
import http.HttpErrorMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchTimeLinePageCoroutine(
    context: Context,
    fragment: KlineFragment,
    pageSize: Int
): HttpResult<PageListBean<TimeLineBean>> {
    // Only the request is inside the try, so failures in the later error handling are not caught
    // here.
    val result: HttpResult<PageListBean<TimeLineBean>> = try {
        when (fragment.period.type) {
            // Type 1 uses the time-line endpoint with the full endDate string.
            1 -> ApiClient.getService(fragment.mContext).getTimeLinePage(
                fragment.requestParams().also { it.put("pageSize", pageSize) }
                    .also { it.put("endDate", fragment.endDate) }
            )

            // Types 2 and 3, and any unknown type through the else branch, share the minute
            // endpoint.
            2, 3 -> ApiClient.getService(fragment.mContext).getMinuteKLinePage(
                fragment.requestParams().also { it.put("pageSize", pageSize) }
                    .also { it.put("endDate", fragment.endDate) }
            )

            // Day-based periods send only the first 10 characters of the end date
            4 -> ApiClient.getService(fragment.mContext).getDayKLinePage(
                fragment.requestParams().also { it.put("pageSize", pageSize) }
                    .also {
                        // An endDate shorter than 10 characters makes substring throw, and the
                        // catch block then maps that exception into an error result.
                        it.put(
                            "endDate",
                            fragment.endDate.substring(0, 10)
                        )
                    }
            )

            5 -> ApiClient.getService(fragment.mContext).getWeekKLinePage(
                fragment.requestParams().also { it.put("pageSize", pageSize) }
                    .also {
                        it.put(
                            "endDate",
                            fragment.endDate.substring(0, 10)
                        )
                    }
            )

            6 -> ApiClient.getService(fragment.mContext).getMonthKLinePage(
                fragment.requestParams().also { it.put("pageSize", pageSize) }
                    .also {
                        it.put(
                            "endDate",
                            fragment.endDate.substring(0, 10)
                        )
                    }
            )

            else -> ApiClient.getService(fragment.mContext).getMinuteKLinePage(
                fragment.requestParams().also { it.put("pageSize", pageSize) }
                    .also { it.put("endDate", fragment.endDate) }
            )
        }
    } catch (e: Throwable) {
        val errorResult: HttpResult<PageListBean<TimeLineBean>> = HttpErrorMapper.map(context, e)
        LogUtils.error("ApiCaller", e.message)
        errorResult
    }

    // errorCode is examined only for a non-zero retCode, so successful results pass straight
    // through.
    if (result.retCode != 0) {
        when (result.errorCode) {
            // -1 opens the login screen
            -1 -> withContext(Dispatchers.Main) {
                openLoginScreenCoroutine(context)
            }

            400 -> withContext(Dispatchers.Main) {
                showParamErrorCoroutine()
            }

            500 -> withContext(Dispatchers.Main) {
                showServerErrorCoroutine()
            }

            504 -> LogUtils.warn("断网中，没有网络缓存")

            4000 -> {
                // Hawk returns 1 when no status is stored, so the message is shown unless another
                // status was saved.
                val networkStatus: Int? = Hawk.get("networkStatus", 1)
                if (networkStatus == 1) {
                    withContext(Dispatchers.Main) {
                        showResultMessageCoroutine(result)
                    }
                }
            }

            4001 -> LogUtils.warn("网络连接超时或者网络连接不可达")
            4002 -> LogUtils.error("IO异常")
            else -> {
                // A zero errorCode or a null message shows nothing.
                if (result.errorCode != 0) {
                    val message = result.message
                    if (message != null) {
                        withContext(Dispatchers.Main) {
                            showMessageCoroutine(message)
                        }
                    }
                }
            }
        }
    }

    return result
}

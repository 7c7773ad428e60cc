/*
 * Requests one page of time-line data for a code from the fragment's trade URL, then reacts to any
 * failure in the reply. A thrown exception is turned into an HttpResult by HttpErrorMapper instead
 * of propagating. Depending on the error code, a failure redirects to login, shows a toast on the
 * main thread, or is only logged. The result is returned unchanged after that handling.
 */
package com.peltalix.www.fragment

import android.content.Context
import com.orhanobut.hawk.Hawk
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.PageListBean
import com.peltalix.www.bean.TimeLineBean
import com.peltalix.www.bean.TradeCalendarBean
import com.peltalix.www.http.ApiClient
import com.peltalix.www.utils.LogUtils
import com.peltalix.www.utils.TradeCalendarUtils
import http.HttpErrorMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TimeLinePageLoader(context: Context, code: String, tradeCalendar: TradeCalendarBean, fragment: HoldingFragment): HttpResult<PageListBean<TimeLineBean>> {
        return try {
            // endDate and pageSize both come from the trade calendar, while minSize is fixed at 1.
            val params = hashMapOf<String, Any>(
                "code" to code,
                "endDate" to tradeCalendar.endDateTime,
                "minSize" to 1,
                "pageSize" to TradeCalendarUtils.getPageSize(tradeCalendar)
            )
            ApiClient.getService(fragment.tradeUrl).getTimeLinePage(params)
        } catch (e: Throwable) {
            HttpErrorMapper.map(context, e).also {
                LogUtils.error("ApiCaller", e.message)
            }
        }.also {
            // Only a nonzero retCode is inspected, and errorCode picks the reaction; navigation
            // and toasts switch to the main dispatcher first.
            if (it.retCode != 0) {
                when (it.errorCode) {
                    -1 -> withContext(Dispatchers.Main) {
                        LoginRedirector(context)
                    }

                    400 -> withContext(Dispatchers.Main) {
                        ParamErrorToast()
                    }

                    500 -> withContext(Dispatchers.Main) {
                        ServerErrorToast()
                    }

                    504 -> LogUtils.warn("断网中，没有网络缓存")
                    4000 -> {
                        // A 4000 toast shows only when the stored networkStatus is 1, and 1 is
                        // also the default when nothing is stored.
                        val networkStatus: Int? = Hawk.get("networkStatus", 1)
                        if (networkStatus == 1) withContext(Dispatchers.Main) {
                            ResultMessageToast(it)
                        }
                    }

                    4001 -> LogUtils.warn("网络连接超时或者网络连接不可达")
                    4002 -> LogUtils.error("IO异常")
                    0 -> {
                        //do nothing
                    }

                    else -> {
                        // Any other code shows the result's message, if it has one.
                        val msg = it.message
                        if (msg != null) withContext(Dispatchers.Main) {
                            MessageToast(msg)
                        }
                    }
                }
            }
        }
}

/*
 * Fetches timeline pages for a system name from the fragment's trade URL and turns failures into
 * user feedback. A thrown exception is mapped into an error HttpResult, so the caller always gets
 * a result back. When retCode is non-zero, errorCode picks the reaction. UI work is switched to
 * the main dispatcher, and logging runs on the calling context.
 */
package com.peltalix.www.fragment

import android.content.Context
import com.orhanobut.hawk.Hawk
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.PageListBean
import com.peltalix.www.bean.TimeLineBean
import com.peltalix.www.http.ApiClient
import com.peltalix.www.utils.LogUtils
import com.peltalix.www.utils.ToastUtils
import http.HttpErrorMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchTimeLine(context: Context, systemName: String, fragment: HoldingFragment): HttpResult<PageListBean<TimeLineBean>> {
    val resultBean = runCatching {
        val map: MutableMap<String, Any> = HashMap()
        map["dayBack"] = 0
        map["systemName"] = systemName
        val request = ApiClient.createRequest<PageListBean<TimeLineBean>>(fragment.tradeUrl)
        request.execute<PageListBean<TimeLineBean>>(map)
    }.getOrElse {
        val errorResult = HttpErrorMapper.toHttpResult<PageListBean<TimeLineBean>>(context, it)
        LogUtils.error("ApiCaller", it.message)
        errorResult
    }
    // A non-zero retCode means the request failed; react by error code
    if (resultBean.retCode != 0) {
        when (resultBean.errorCode) {
            -1 -> {
                withContext(Dispatchers.Main) {
                    redirectToLogin(context)
                }
            }
            400 -> {
                withContext(Dispatchers.Main) {
                    showParamErrorToast()
                }
            }
            500 -> {
                withContext(Dispatchers.Main) {
                    showServerError()
                }
            }
            504 -> {
                LogUtils.warn("断网中，没有网络缓存")
            }
            4000 -> {
                // The toast appears only when the stored networkStatus is 1, which is also the
                // default when nothing is stored.
                if (Hawk.get("networkStatus", 1) == 1) {
                    withContext(Dispatchers.Main) {
                        ToastUtils.showToast(resultBean.message)
                    }
                }
            }
            4001 -> {
                LogUtils.warn("网络连接超时或者网络连接不可达")
            }
            4002 -> {
                LogUtils.error("IO异常")
            }
            else -> {
                // An unlisted errorCode shows its message only if the code is non-zero and the
                // message is present; for example, retCode 1 with errorCode 0 shows nothing.
                if (resultBean.errorCode != 0) {
                    val message = resultBean.message
                    if (message != null) {
                        withContext(Dispatchers.Main) {
                            ToastUtils.showToast(message)
                        }
                    }
                }
            }
        }
    }
    // Failed results are returned too, after the reaction, so the caller sees the same retCode and
    // errorCode.
    return resultBean
}

/*
 * Fetches one page of timeline data for a KlineFragment, picking the endpoint by the fragment's
 * period type, and turns any thrown error into an HttpResult instead. When retCode is non-zero it
 * reacts to errorCode by opening login, showing a toast on the main thread, or only logging. It
 * then returns the result unchanged to the caller.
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

/**
 * KlineFragment 拉取时间线分页数据；请求失败时把异常转成 HttpResult，
 * 再按错误码在主线程提示或跳转登录，最后返回结果。
 */
internal class GetPageListLambda(
    private val context: Context,
    private val fragment: KlineFragment,
    private val useCache: Boolean
) {

    /**
     * Every path returns the same result object, so the error handling below only adds side
     * effects and never changes what the caller receives.
     */
    suspend operator fun invoke(): HttpResult<PageListBean<TimeLineBean>> {
        val result: HttpResult<PageListBean<TimeLineBean>> = try {
            // Period type 1 uses getTypeOnePageList, and any other value, such as 0 or 2, uses
            // getPageList. Both get the same request parameters and pass useCache through to
            // getApi.
            if (fragment.period.type == 1) {
                ApiClient.getApi(fragment.mContext, useCache)
                    .getTypeOnePageList(fragment.requestParams())
            } else {
                ApiClient.getApi(fragment.mContext, useCache)
                    .getPageList(fragment.requestParams())
            }
        } catch (throwable: Throwable) {
            // The mapper builds the result from the exception using context, and the exception
            // message is logged under the ApiCaller tag.
            HttpErrorMapper.toHttpResult<PageListBean<TimeLineBean>>(context, throwable).also {
                LogUtils.error("ApiCaller", throwable.message)
            }
        }

        // 只有 retCode 非 0 时才按错误码处理
        if (result.retCode != 0) {
            // Codes -1, 400, 500 and 4000 lead to UI actions, while 504, 4001 and 4002 are only
            // logged.
            when (result.errorCode) {
                //-1  重新登录
                -1 -> {
                    // Starting an activity and showing toasts are UI work, so each UI branch
                    // switches to the main dispatcher first.
                    withContext(Dispatchers.Main) { NavigateToLoginLambda(context)() }
                }

                400 -> {
                    withContext(Dispatchers.Main) {
                        ShowParamErrorLambda()()
                    }
                }

                500 -> {
                    withContext(Dispatchers.Main) {
                        ShowServerErrorLambda()()
                    }
                }

                504 -> {
                    LogUtils.info("\u65ad\u7f51\u4e2d\uff0c\u6ca1\u6709\u7f51\u7edc\u7f13\u5b58")
                }

                4000 -> {
                    // A missing key reads as 1, so the message is shown unless networkStatus was
                    // stored as some other value, such as 0.
                    val networkStatus: Int? = Hawk.get("networkStatus", 1)
                    if (networkStatus == 1) {
                        withContext(Dispatchers.Main) { ShowMessageLambda(result)() }
                    }
                }

                4001 -> {
                    LogUtils.info("\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6\u6216\u8005\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u8fbe")
                }

                4002 -> {
                    LogUtils.error("IO\u5f02\u5e38")
                }

                else -> {
                    // Reached for any other code. A result whose errorCode is 0, or whose message
                    // is null, shows nothing.
                    result.takeIf { it.errorCode != 0 }?.message?.let {
                        withContext(Dispatchers.Main) { ShowTextLambda(it)() }
                    }
                }
            }
        }

        return result
    }
}

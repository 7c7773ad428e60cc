/*
 * Makes one suspend service call for TradeFragment and reacts to the error code in the result
 * before returning it. Exceptions from the call are turned into an HttpResult by HttpErrorMapper
 * and logged. Most UI reactions switch to the main dispatcher: opening a login screen or showing a
 * toast. Some codes are only logged. Every branch returns the same result unchanged.
 */
package com.peltalix.www.fragment

import android.content.Context
import android.content.Intent
import com.alibaba.fastjson.JSONObject
import com.orhanobut.hawk.Hawk
import com.peltalix.www.activity.FingerprintLoginActivity
import com.peltalix.www.activity.LoginActivity
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.http.ApiClient
import com.peltalix.www.utils.LogUtils
import com.peltalix.www.utils.ToastUtils
import http.HttpErrorMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TradeFragment.ExchangeRequest(param: JSONObject, context: Context?): HttpResult<ExchangeBean> {
    // Exceptions from the service call are caught and mapped to an HttpResult, so they do not
    // propagate to the caller.
    val ret = try {
        ApiClient.getService(this@ExchangeRequest.context).addWatchlist(param)
    } catch (throwable: Throwable) {
        HttpErrorMapper.map(context, throwable).also {
            LogUtils.error("ApiCaller", throwable.message)
        }
    }
    // An error code of zero skips all of the handling below.
    if (ret.errorCode != 0) {

        when (ret.errorCode) {
            //跳转登录
            -1 -> {
                // Starting an activity runs on the main dispatcher because this suspend function
                // may be running on another dispatcher.
                withContext(Dispatchers.Main) {
                    // A null cache list also takes the fingerprint path, because null != 0 is
                    // true.
                    if (AppSettings.isFingerprintEnabled() && LoginCache.getLoginCaches()?.size != 0) {
                        context?.let {
                            it.startActivity(
                                Intent(
                                    it,
                                    FingerprintLoginActivity::class.java
                                )
                            )
                        }
                    } else {
                        context?.let {
                            it.startActivity(
                                Intent(
                                    it,
                                    LoginActivity::class.java
                                )
                            )
                        }
                    }

                }
                return ret
            }
            //参数错误或服务器错误
            500,
            400,
            -> {
                withContext(Dispatchers.Main) {
                    ToastUtils.showToast(if (ret.errorCode == 400) "param error" else "server error")
                }
            }
            504 -> LogUtils.warn("断网中，没有网络缓存")
            4001 -> LogUtils.warn("网络连接超时或者网络连接不可达")
            4002 -> LogUtils.error(
                "IO异常"
            )
            4000 -> {
                // The toast shows only when the stored networkStatus is 1, and 1 is also the
                // default when the key is absent.
                val status = Hawk.get("networkStatus", 1)
                if (status == 1) {
                    withContext(Dispatchers.Main) {
                        ToastUtils.showToast(ret.message)
                    }
                }
            }
            //其他错误
            else -> {
                // Unlisted codes with a null message show no toast.
                ret.message?.let {
                    withContext(Dispatchers.Main) {
                        ToastUtils.showToast(it)
                    }
                }

            }

        }
    }
    return ret

}

/*
 * Opens a login screen. Fingerprint login is chosen when the fingerprint setting is on and cached
 * logins exist; otherwise LoginActivity opens, and a null context starts nothing.
 */
package com.peltalix.www.fragment

import android.content.Context
import android.content.Intent
import com.peltalix.www.activity.FingerprintLoginActivity
import com.peltalix.www.activity.LoginActivity
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.AppSettings

internal suspend fun LoginRedirector(context: Context?) {
    val isEnable = AppSettings.isFingerprintEnabled()
        // A null cache list yields false here, so it counts as non-empty and still allows
        // fingerprint login.
        val isEmpty = LoginCache.getLoginCaches()?.isEmpty() ?: false
    // 检测到 用户已开启指纹，且存在缓存的账号信息，进入指纹登录
    if (isEnable && isEmpty.not()) context?.startActivity(Intent(context, FingerprintLoginActivity::class.java))
    else context?.startActivity(Intent(context, LoginActivity::class.java))
}

/*
 * Picks a login screen using the same rule as LoginRedirectCoroutine. With fingerprint login on
 * and a null or non-empty login cache, it opens FingerprintLoginActivity; in every other case it
 * opens LoginActivity. A null context starts nothing.
 */
package com.peltalix.www.fragment

import android.content.Context
import android.content.Intent
import com.peltalix.www.activity.FingerprintLoginActivity
import com.peltalix.www.activity.LoginActivity
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.AppSettings

fun redirectToLogin(context: Context?) {
    if (AppSettings.isFingerprintEnabled()) {
        val loginCaches = LoginCache.getLoginCaches()
        if (loginCaches == null || loginCaches.size != 0) {
            context?.startActivity(
                Intent(
                    context,
                    FingerprintLoginActivity::class.java,
                )
            )
        } else {
            // This branch runs only when fingerprint login is on and the cache is an empty list.
            context?.startActivity(Intent(context, LoginActivity::class.java))
        }
    } else {
        context?.startActivity(Intent(context, LoginActivity::class.java))
    }
}

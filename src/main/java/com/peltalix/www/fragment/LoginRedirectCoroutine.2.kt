package com.peltalix.www.fragment

import android.content.Context
import android.content.Intent
import com.peltalix.www.activity.FingerprintLoginActivity
import com.peltalix.www.activity.LoginActivity
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache

/**
 * Opens fingerprint login when it is enabled and the cache list is null or non-empty; otherwise
 * opens password login. A null context starts nothing.
 */
class LoginRedirectCoroutine(private val context: Context?) {
    operator fun invoke() {
        if (AppSettings.isFingerprintLogin()) {
            val loginCaches = LoginCache.loginCaches
            // Only an empty cache list falls back to the password login
            if (loginCaches == null || loginCaches.size != 0) {
                if (context != null) {
                    context.startActivity(Intent(context, FingerprintLoginActivity::class.java))
                }
                // Returning here keeps both login activities from being started.
                return
            }
        }
        if (context != null) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }
}

/*
 * Opens a login screen from a context that may be null. FingerprintLoginActivity is chosen when
 * the fingerprint setting is on and the cached login list is null or non-empty; LoginActivity is
 * chosen otherwise. A null context opens nothing.
 */
package com.peltalix.www.fragment

import android.content.Context
import android.content.Intent
import com.peltalix.www.activity.FingerprintLoginActivity
import com.peltalix.www.activity.LoginActivity
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache

class LoginRedirectCoroutine(
    private val origin: Context?
) {
    suspend operator fun invoke() {
        // Fingerprint login is used unless the cached login list is known to be empty
        if (AppSettings.isFingerprintEnabled()) {
            val logins = LoginCache.getLoginCaches()
            // A null cache also leads to fingerprint login; only an empty list falls through to
            // LoginActivity.
            if (logins == null || logins.size != 0) {
                origin?.let {
                    it.startActivity(
                        Intent(
                            it,
                            FingerprintLoginActivity::class.java
                        )
                    )
                }
                return
            }
        }
        origin?.let { it.startActivity(Intent(it, LoginActivity::class.java)) }
    }
}

package com.peltalix.www.fragment

import android.content.Context
import android.content.Intent
import com.peltalix.www.activity.FingerprintLoginActivity
import com.peltalix.www.activity.LoginActivity
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache

/**
 * A null context opens nothing. Fingerprint login needs the setting enabled; otherwise, or with an
 * empty cache list, the plain login screen opens.
 */
internal fun openLoginScreen(context: Context?) {
    // A missing cache list still goes to fingerprint login; only an empty one falls back
    if (AppSettings.isFingerprintEnabled() && (LoginCache.getLoginCaches()
            ?.isEmpty() != true)
    ) {
        context?.startActivity(
            Intent(
                context,
                FingerprintLoginActivity::class.java
            )
        )
    } else {
        context?.startActivity(Intent(context, LoginActivity::class.java))
    }
}

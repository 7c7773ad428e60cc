package com.peltalix.www.fragment

import android.content.Context
import android.content.Intent
import com.peltalix.www.activity.FingerprintLoginActivity
import com.peltalix.www.activity.LoginActivity
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache

internal fun openLoginScreenCoroutine(context: Context?) {
    // A missing cache list also leads to the fingerprint login; only an empty one does not
    val destination = if (AppSettings.isFingerprintEnabled() && LoginCache.getLoginCaches()?.size != 0) {
        FingerprintLoginActivity::class.java
    } else {
        LoginActivity::class.java
    }
    // With a null context this does nothing and no activity starts.
    context?.startActivity(Intent(context, destination))
}

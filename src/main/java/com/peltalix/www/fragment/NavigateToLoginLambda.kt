/*
 * Opens a login screen from the given context. The fingerprint login activity is used when
 * fingerprint login is enabled and the cached login list is not empty, and the account login
 * activity is used otherwise. A null context makes every branch do nothing.
 */
package com.peltalix.www.fragment

import android.content.Context
import android.content.Intent

import com.peltalix.www.activity.FingerprintLoginActivity
import com.peltalix.www.activity.LoginActivity
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.AppSettings

internal class NavigateToLoginLambda(
    private val context: Context?
) {

    /**
     * The activity is started straight from context, and GetPageListLambda calls this inside the
     * main dispatcher.
     */
    suspend operator fun invoke() {
        //指纹登录
        if (AppSettings.isFingerprintEnabled()) {
            val list = LoginCache.getLoginCaches()
            // An empty cache list, with size 0, falls back to account login even though
            // fingerprint login is enabled.
            if (list?.size != 0) {
                context?.let {
                    it.startActivity(
                        Intent(
                            it,
                            FingerprintLoginActivity::class.java
                        )
                    )
                }
            } else {
                //账户登录
                context?.let {
                    it.startActivity(
                        Intent(
                            it,
                            LoginActivity::class.java
                        )
                    )
                }
            }
        } else {
            //账号登录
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
}

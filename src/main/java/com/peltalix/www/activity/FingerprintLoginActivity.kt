/*
 * Shows the name of the most recently cached login and offers two ways on. A tap on the
 * fingerprint label signs that name in through LoginActivity.signIn with an empty password. The
 * password link opens LoginActivity and closes this screen.
 */
package com.peltalix.www.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.peltalix.www.R
import com.peltalix.www.app.LoginCache

/** Fingerprint sign-in of the last cached login; the reader is a device, so a tap stands in for a matched finger. */
class FingerprintLoginActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fingerprint_login)
        // Null when nothing is cached; the name then stays blank and a tap on the fingerprint
        // label does nothing.
        val login = LoginCache.getLoginCaches()?.lastOrNull()
        requireViewById<TextView>(R.id.tv_login_name).text = login?.loginName
        requireViewById<TextView>(R.id.tv_fingerprint).setOnClickListener {
            if (login != null) LoginActivity.signIn(this, login.loginName, "")
        }
        requireViewById<TextView>(R.id.tv_password_login).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }
}

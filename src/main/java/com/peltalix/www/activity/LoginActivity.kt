/*
 * Fills the service label from LoginCache, lets the user change it through ServicesActivity, and
 * sends the typed name and password to signIn on tap. The fingerprint screen also uses signIn,
 * which runs the request in the activity's lifecycle scope, turns a thrown error into a reply
 * through HttpErrorMapper and branches on errorCode 0.
 */
package com.peltalix.www.activity

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.alibaba.fastjson.JSONObject
import com.peltalix.www.R
import com.peltalix.www.app.LoginCache
import com.peltalix.www.bean.LoginInfo
import com.peltalix.www.http.ApiClient
import com.peltalix.www.utils.ToastUtils
import com.peltalix.www.webSocket.TradeWebSocketClient
import http.HttpErrorMapper
import kotlinx.coroutines.launch

/** Password sign-in on the chosen service; the service is picked in ServicesActivity (result 111 with "name"). */
class LoginActivity : FragmentActivity() {
    private lateinit var tvService: TextView
    /**
     * Registered as a property so that it exists before the activity starts, as the result API
     * requires.
     */
    private val chooseService = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only result code 111 updates the label; backing out returns another code and keeps the
        // old name.
        if (it.resultCode == 111) tvService.text = it.data?.getStringExtra("name")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        tvService = requireViewById(R.id.tv_service)
        tvService.text = LoginCache.getServiceName()
        tvService.setOnClickListener { chooseService.launch(Intent(this, ServicesActivity::class.java)) }
        requireViewById<TextView>(R.id.tv_login).setOnClickListener {
            // The fields are read when login is tapped, not when the screen opened.
            signIn(this, requireViewById<EditText>(R.id.et_login_name).text.toString(), requireViewById<EditText>(R.id.et_password).text.toString())
        }
    }

    companion object {
        /** Signs in; on success stores the user and the login in LoginCache, binds the trade socket and closes [activity], else toasts why. */
        fun signIn(activity: FragmentActivity, loginName: String, password: String) {
            // The coroutine ends with the activity, so a reply that arrives after the activity is
            // destroyed is not handled.
            activity.lifecycleScope.launch {
                val r = try {
                    ApiClient.getService(activity).login(JSONObject().fluentPut("loginName", loginName).fluentPut("password", password))
                } catch (t: Throwable) {
                    HttpErrorMapper.map(activity, t)
                }
                if (r.errorCode == 0) {
                    LoginCache.setUser(r.data)
                    // The service name is read when the reply succeeds, so the record holds the
                    // service chosen at that moment.
                    LoginCache.saveLogin(LoginInfo(loginName, LoginCache.getServiceName()))
                    TradeWebSocketClient.getInstance().send("1001", JSONObject(), "1")
                    activity.finish()
                } else {
                    ToastUtils.showToast(r.message)
                }
            }
        }
    }
}

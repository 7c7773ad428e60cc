/*
 * Wraps the Hawk keys for the session: the user, the remembered logins, the chosen K-line period
 * and the service name. The account key derived from the user scopes the per-account stores such
 * as AppStore and Trade3000Cache.
 */
package com.peltalix.www.app

import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import com.peltalix.www.bean.KlinePeriodBean
import com.peltalix.www.bean.LoginInfo
import com.peltalix.www.bean.UserBean

/** The logged-in user, the logins remembered on this device and the user's choices, kept in Hawk. */
object LoginCache {
    fun getUser(): UserBean? = Hawk.get("user")
    /**
     * Deleting the key instead of storing null makes getUser return null and getAccount return "".
     */
    fun setUser(user: UserBean?) { if (user == null) Hawk.delete("user") else Hawk.put("user", user) }

    /** The current account key: the user's loginName ("" when nobody is logged in). */
    fun getAccount(): String = getUser()?.loginName.orEmpty()

    fun getLoginCaches(): List<LoginInfo>? = Hawk.get("logins")
    /** Remembers a login, replacing an earlier one of the same loginName. */
    fun saveLogin(info: LoginInfo) {
        // Example: with [a, b] stored, saving a again gives [b, a], so the newest login is last.
        Hawk.put("logins", getLoginCaches().orEmpty().filter { it.loginName != info.loginName } + info)
    }

    /**
     * With nothing stored, this falls back to the first settings period, so the settings "periods"
     * list must then exist and be non-empty.
     */
    fun getKlinePeriod(): KlinePeriodBean = Hawk.get("klinePeriod") ?: AppSettings.getPeriodList()!!.first()
    fun setKlinePeriod(period: KlinePeriodBean) { Hawk.put("klinePeriod", period) }

    /** The current account's conditional orders as JSON (read back by TradeListParser). */
    fun getTrade3000Data(): String = Gson().toJson(Trade3000Cache.getList(getAccount()))

    fun getServiceName(): String = Hawk.get("serviceName", "")
    fun setServiceName(name: String) { Hawk.put("serviceName", name) }
}

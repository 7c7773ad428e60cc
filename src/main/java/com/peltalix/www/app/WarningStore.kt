/*
 * Persists warnings in Hawk under "warnings_" plus the account. save filters by its id argument,
 * not by bean.warnId, and puts the bean last.
 */
package com.peltalix.www.app

import com.orhanobut.hawk.Hawk
import com.peltalix.www.bean.WarningBean
import com.peltalix.www.event.WarnedEvent
import org.greenrobot.eventbus.EventBus

/** Price warnings per user key, kept in Hawk; save / remove act on the current user's list and tell the pages (WarnedEvent). */
object WarningStore {
    fun getList(key: String): List<WarningBean> = Hawk.get("warnings_$key") ?: emptyList()
    /** Adds the warning, replacing one of the same warnId. */
    fun save(id: String, bean: WarningBean) = put(getList(LoginCache.getAccount()).filter { it.warnId != id } + bean)
    /**
     * Removing an unknown id still rewrites the list and posts the event.
     */
    fun remove(id: String) = put(getList(LoginCache.getAccount()).filter { it.warnId != id })
    private fun put(list: List<WarningBean>) {
        // Always writes the current account's key, whatever key getList was last called with.
        Hawk.put("warnings_${LoginCache.getAccount()}", ArrayList(list))
        EventBus.getDefault().post(WarnedEvent())
    }
}

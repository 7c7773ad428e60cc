/*
 * Gives tests one shared StubServer, a signed-in user on it, a fresh EventBus and a polling wait
 * that drives Robolectric's main looper.
 */
package com.peltalix.www

import com.google.gson.reflect.TypeToken
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.UserBean
import com.peltalix.www.http.ApiClient
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.greenrobot.eventbus.EventBus
import server.StubServer
import java.time.Duration

/** The stub server for tests: started once per JVM on free ports; every start() points AppSettings' URLs at it. */
object TestServer {
    private var server: StubServer? = null

    @Synchronized
    fun start(): StubServer {
        // start may run again after a test has switched AppSettings to another service, so the
        // URLs are set on every call, not only when the server is first made.
        val s = server ?: StubServer.start().also { server = it }
        AppSettings.setRestful(s.restUrl)
        // Quote REST calls go to the same rest URL as the app's calls.
        AppSettings.setQuoteUrl(s.restUrl)
        AppSettings.setMainWebsocketUrl(s.quoteUrl)
        AppSettings.setAppWebsocketUrl(s.tradeUrl)
        return s
    }

    /**
     * Robolectric drops a main-thread EventBus delivery still queued when a test ends, which leaves the default
     * bus' main poster stuck: each test calls this first to start with a fresh default bus.
     */
    fun freshBus() = EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)

    /** Signs [name] in on the server and keeps the user in LoginCache. */
    fun login(name: String): UserBean {
        val s = start()
        val result = runBlocking {
            ApiClient.fetch<UserBean>(s.restUrl, "user/login", mapOf("loginName" to name), object : TypeToken<HttpResult<UserBean>>() {}.type, false)
        }
        // data!! makes a failed sign-in throw here rather than later.
        return result.data!!.also { LoginCache.setUser(it) }
    }
}

/** Runs the main looper (50 ms of clock a step) until [done], failing after about 15 s. */
fun waitFor(what: String, done: () -> Boolean) {
    repeat(300) {
        // Each step advances the looper clock by 50 ms and then sleeps 50 ms of real time, so
        // socket and HTTP threads can deliver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        Thread.sleep(50)
    }
    fail("timed out waiting for $what")
}

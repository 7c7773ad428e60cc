/*
 * Robolectric tests of ApiClient's services against TestServer. Every request goes through call,
 * which runs the suspend block and, as the app's callers do, turns any thrown error into an
 * HttpResult through HttpErrorMapper. The tests check the contents of a minute K-line page, adding
 * and removing a watchlist entry with and without a signed-in user, and the error codes mapped for
 * a bad request, an unreachable host, and an uncached page.
 */
package com.peltalix.www.http

import com.alibaba.fastjson.JSONObject
import com.peltalix.www.TestServer
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache
import com.peltalix.www.bean.HttpResult
import http.HttpErrorMapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * The server's first contract; the getter also starts the server when needed.
     */
    private val code get() = TestServer.start().market.contracts.first().code

    @Before
    fun setUp() { TestServer.start() }

    /** As the callers do: a thrown error becomes an HttpResult. */
    private fun <T> call(block: suspend () -> HttpResult<T>): HttpResult<T> = runBlocking {
        // The null first argument to HttpErrorMapper.map is the same for every call here.
        try { block() } catch (e: Throwable) { HttpErrorMapper.map(null, e) }
    }

    @Test
    fun kLinePageAndWatchlistComeFromTheServer() {
        val end = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        // minSize 5 asks for five-minute bars and pageSize 10 for ten of them.
        val page = call { ApiClient.getService(null).getMinuteKLinePage(hashMapOf("code" to code, "endDate" to end, "minSize" to 5, "pageSize" to 10)) }
        assertEquals(0, page.errorCode)
        val rows = page.data!!.dataList!!
        assertEquals(10, rows.size)
        // In "yyyy-MM-dd HH:mm:ss", characters 14 and 15 are the minutes, which must be a multiple
        // of 5, as in 10:35.
        assertTrue(rows.zipWithNext().all { (a, b) -> a.time!! < b.time!! && a.time!!.substring(14, 16).toInt() % 5 == 0 })
        // Every bar's close lies between its low and its high.
        assertTrue(rows.all { it.lowPrice!! <= it.closePrice!! && it.closePrice!! <= it.highPrice!! })

        LoginCache.setUser(null)
        val body = JSONObject().fluentPut("contractId", code).fluentPut("isMainConnection", 1)
        // Without a user the add is refused with -1.
        assertEquals(-1, call { ApiClient.getService(null).addWatchlist(body) }.errorCode)
        TestServer.login("watcher" + System.nanoTime())
        val added = call { ApiClient.getService(null).addWatchlist(body) }
        assertEquals(code, added.data!!.contractCode)
        assertEquals(code, call { ApiClient.getApi(null).removeWatchlist(body) }.data!!.contractCode)
        // Removing the same entry a second time maps to 400.
        assertEquals(400, call { ApiClient.getApi(null).removeWatchlist(body) }.errorCode) // no longer in the list
    }

    @Test
    fun errorsMapToTheirCodes() {
        val page = hashMapOf<String, Any>("systemName" to "NOPE", "endDate" to "2020-01-01", "daySize" to 1)
        // An unknown systemName maps to 400.
        assertEquals(400, call { ApiClient.getService(null).getDayKLinePage(page) }.errorCode)
        val time = call { ApiClient.getService(AppSettings.getRestful()).serverTime() }
        // The server time ends with milliseconds after a colon.
        assertTrue(time.data!!.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}")))

        val end = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        val cached = hashMapOf<String, Any>("code" to code, "endDate" to end, "minSize" to 1)
        // The page is fetched online first, while the server can still be reached.
        val online = call { ApiClient.getApi(null, true).getPageList(cached) }

        AppSettings.setRestful("http://localhost:1/")
        // After setRestful points to a host with nothing listening, getService(null) fails with
        // 4000, so a null argument follows the restful setting.
        assertEquals(4000, call { ApiClient.getService(null).serverTime() }.errorCode)
        // With the flag set to true, the same request still returns the page, with the same number
        // of rows.
        assertEquals(online.data!!.dataList!!.size, call { ApiClient.getApi(null, true).getPageList(cached) }.data!!.dataList!!.size)
        // A request with no earlier response maps to 504.
        assertEquals(504, call { ApiClient.getApi(null, true).getPageList(hashMapOf("code" to code)) }.errorCode)
    }
}

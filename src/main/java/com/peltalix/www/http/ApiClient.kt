/*
 * Sends every backend call as a JSON POST and turns the reply into an HttpResult with Gson. Each
 * ApiService endpoint goes through the inline reified call, which captures the full generic reply
 * type and hands it to fetch. Fetch runs on the IO dispatcher, builds the URL and adds the account
 * header. It maps non-success replies to HttpException and, when asked, keeps or replays raw
 * replies. All services share the one OkHttpClient and the reply cache. PageRequest only wraps a
 * service so a caller can name the reply type at the call site.
 */
package com.peltalix.www.http

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.PageListBean
import com.peltalix.www.bean.ProductBean
import com.peltalix.www.bean.TimeLineBean
import com.peltalix.www.bean.Trade3003Bean
import com.peltalix.www.bean.UserBean
import http.HttpErrorMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** The REST client: hands out the backend service; a String key is its base URL, otherwise AppSettings' restful URL. */
object ApiClient {
    /**
     * One client with a 10 s connect and 15 s read timeout serves every ApiService, so changing it
     * changes all endpoints.
     */
    val http: OkHttpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    private val gson = Gson()
    /**
     * Raw reply text keyed by path followed by the request JSON. Entries are never evicted and are
     * only read back when a cached call fails offline. A concurrent map because fetch runs on IO
     * threads.
     */
    private val cache = ConcurrentHashMap<String, String>()

    /**
     * The context is not used; the base URL is always AppSettings' restful URL.
     */
    fun getApi(context: Context?, useCache: Boolean = false) = ApiService(AppSettings.getRestful(), useCache)
    /** The service at [key] when it is a base URL, else at the trading REST URL. */
    fun getService(key: Any?) = ApiService(key as? String ?: AppSettings.getRestful())
    /**
     * The type argument T is not used by execute, which names its own reply type R.
     */
    fun <T> createRequest(baseUrl: String) = PageRequest<T>(getService(baseUrl))

    /** POSTs [body] as JSON to baseUrl + path and reads the HttpResult; with [useCache] an offline call answers the last reply (504 when none). */
    suspend fun <T> fetch(baseUrl: String, path: String, body: Map<String, Any?>, type: Type, useCache: Boolean): HttpResult<T> =
        withContext(Dispatchers.IO) {
            // This text is both the request body and part of the cache key, so the same entries
            // serialized in another order miss the cache.
            val json = JSON.toJSONString(body)
            // Trimming trailing slashes keeps exactly one separator: base "b/" or "b" with path
            // "user/login" both give "b/user/login".
            val request = Request.Builder().url(baseUrl.trimEnd('/') + "/" + path)
                .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .apply { LoginCache.getAccount().takeIf { it.isNotBlank() }?.let { header("X-User", it) } }.build()
            // Holds either the fresh body or, on an offline cached call, the last stored reply for
            // the same path and body.
            val text = try {
                http.newCall(request).execute().use { rsp ->
                    val text = rsp.body?.string().orEmpty()
                    // The server's "message" field is preferred. If the body is not JSON or lacks
                    // the field, the HTTP status message is used. This exception reaches the catch
                    // below, which always rethrows it, so server errors never fall back to the
                    // cache.
                    if (!rsp.isSuccessful) throw HttpErrorMapper.HttpException(rsp.code, runCatching { JSON.parseObject(text).getString("message") }.getOrNull() ?: rsp.message)
                    // Only successful replies are stored, and only for cached calls.
                    text.also { if (useCache) cache[path + json] = it }
                }
            } catch (e: IOException) {
                // Without the cache every I/O failure propagates, and HTTP errors propagate even
                // with it.
                if (!useCache || e is HttpErrorMapper.HttpException) throw e
                // A cached call that has never succeeded for this path and body fails as 504.
                cache[path + json] ?: throw HttpErrorMapper.HttpException(504, "no network cache")
            }
            // Parse failures are not caught here and reach the caller.
            gson.fromJson<HttpResult<T>>(text, plain(type))
        }

    /** [type] without Kotlin's `? extends` wildcards (HttpResult<out T>, List<out E>), which Gson cannot resolve type variables through. */
    private fun plain(type: Type): Type = when (type) {
        is WildcardType -> plain(type.upperBounds[0])
        is ParameterizedType -> TypeToken.getParameterized(type.rawType, *type.actualTypeArguments.map(::plain).toTypedArray()).type
        else -> type
    }

    /** The backend's endpoints. */
    class ApiService(val baseUrl: String, val useCache: Boolean = false) {
        @PublishedApi internal suspend inline fun <reified T> call(path: String, body: Map<String, Any?>): HttpResult<T> =
            fetch(baseUrl, path, body, object : TypeToken<HttpResult<T>>() {}.type, useCache)

        /**
         * A fastjson JSONObject is a Map, so the parameters are serialized as they are.
         */
        suspend fun login(params: JSONObject): HttpResult<UserBean> = call("user/login", params)
        /**
         * Endpoints without parameters send "{}".
         */
        suspend fun exchanges(): HttpResult<List<ExchangeBean>> = call("market/exchanges", emptyMap())
        suspend fun contracts(): HttpResult<List<ExchangeBean>> = call("market/contracts", emptyMap())
        suspend fun hotContracts(): HttpResult<List<ExchangeBean>> = call("market/hotContracts", emptyMap())
        suspend fun products(): HttpResult<List<ProductBean>> = call("market/products", emptyMap())
        suspend fun watchList(): HttpResult<List<ExchangeBean>> = call("watchlist/list", emptyMap())
        /** Server time as "yyyy-MM-dd HH:mm:ss:SSS". */
        suspend fun serverTime(): HttpResult<String> = call("market/serverTime", emptyMap())
        suspend fun removeWatchlist(params: JSONObject): HttpResult<ExchangeBean> = call("watchlist/remove", params)
        suspend fun addWatchlist(params: JSONObject): HttpResult<ExchangeBean> = call("watchlist/add", params)
        /**
         * Goes to the same path as getTimeLinePage, and getPageList to the same as
         * getMinuteKLinePage; only the parameter map type differs.
         */
        suspend fun getTypeOnePageList(params: Map<String, Any>): HttpResult<PageListBean<TimeLineBean>> = call("quote/timeLine", params)
        suspend fun getPageList(params: Map<String, Any>): HttpResult<PageListBean<TimeLineBean>> = call("quote/minuteKLine", params)
        suspend fun getTimeLinePage(params: HashMap<String, Any>): HttpResult<PageListBean<TimeLineBean>> = call("quote/timeLine", params)
        suspend fun getMinuteKLinePage(params: HashMap<String, Any>): HttpResult<PageListBean<TimeLineBean>> = call("quote/minuteKLine", params)
        suspend fun getDayKLinePage(params: HashMap<String, Any>): HttpResult<PageListBean<TimeLineBean>> = call("quote/dayKLine", params)
        suspend fun getWeekKLinePage(params: HashMap<String, Any>): HttpResult<PageListBean<TimeLineBean>> = call("quote/weekKLine", params)
        suspend fun getMonthKLinePage(params: HashMap<String, Any>): HttpResult<PageListBean<TimeLineBean>> = call("quote/monthKLine", params)
        suspend fun queryTrade3003(params: Map<String, Any>): HttpResult<Trade3003Bean> = call("trade/3003", params)
        /**
         * The reply's data is read untyped, into Gson's default maps, lists and primitives.
         */
        suspend fun cancelOrder(params: JSONObject): HttpResult<Any> = call("trade/cancelOrder", params)
        suspend fun cancelStopProfitLoss(params: JSONObject): HttpResult<Any> = call("trade/stopOrder/cancel", params)
        suspend fun modifyStopProfitLoss(params: JSONObject): HttpResult<Any> = call("trade/stopOrder/modify", params)
        suspend fun addStopProfitLoss(params: JSONObject): HttpResult<Any> = call("trade/stopOrder/add", params)
    }

    /** The day's one-minute time line ({systemName, dayBack}). */
    class PageRequest<T>(val service: ApiService) {
        /**
         * Always posts to the day time line path, whatever service base URL is used; the
         * parameters are sent unchanged.
         */
        suspend inline fun <reified R> execute(params: MutableMap<String, Any>): HttpResult<R> = service.call("quote/dayTimeLine", params)
    }
}

/*
 * Keeps one OkHttp socket to the trade server. send wraps each command with the signed-in account,
 * and onMessage routes pushes by their cmd field, storing each in its cache before posting its
 * event. The socket field is the only shared state: connect replaces it, and reconnect acts only
 * on callbacks from the socket it still holds.
 */
package com.peltalix.www.webSocket

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.EntrustCache
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.MarketDataHolder
import com.peltalix.www.app.OrderCache
import com.peltalix.www.app.PositionCache
import com.peltalix.www.app.Trade3000Cache
import com.peltalix.www.app.TradeRepository
import com.peltalix.www.bean.Trade2001Bean
import com.peltalix.www.bean.Trade3000Bean
import com.peltalix.www.bean.Trade3001Bean
import com.peltalix.www.bean.Trade3002Bean
import com.peltalix.www.bean.Trade3003Bean
import com.peltalix.www.bean.Trade3004Bean
import com.peltalix.www.bean.TradePushBean
import com.peltalix.www.event.Trade2001WsEvent
import com.peltalix.www.event.Trade3000WsEvent
import com.peltalix.www.event.Trade3001WsEvent
import com.peltalix.www.event.Trade3002WsEvent
import com.peltalix.www.event.Trade3003WsEvent
import com.peltalix.www.event.Trade3004WsEvent
import com.peltalix.www.http.ApiClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.greenrobot.eventbus.EventBus
import kotlin.concurrent.thread

/**
 * The trade socket (AppSettings' app web socket URL): sends "2500" order, "2501" cancel, "2502" close as
 * {cmd, channel, user, data}; the 2001 and 3000-3004 pushes fill the trade caches and go out as Trade*WsEvent.
 * On open it sends "1001" for the signed-in user, which makes the server push every list. Reconnects 3 s after a drop.
 */
class TradeWebSocketClient private constructor() : WebSocketListener() {
    private val gson = Gson()
    /**
     * reconnect compares a callback's socket with this one, so events from a replaced socket are
     * ignored.
     */
    private var socket: WebSocket? = null

    init { connect() }

    private fun connect() {
        socket = ApiClient.http.newWebSocket(Request.Builder().url(AppSettings.getAppWebsocketUrl()).build(), this)
    }

    /**
     * Returns false when OkHttp refuses the frame, as it does once the socket is closing or
     * closed, for example during the 3 s wait before a reconnect.
     */
    fun send(cmd: String, params: JSONObject, channel: String): Boolean {
        val frame = JSONObject().fluentPut("cmd", cmd).fluentPut("channel", channel)
            .fluentPut("user", LoginCache.getAccount()).fluentPut("data", params)
        return socket?.send(frame.toJSONString()) ?: false
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // A socket that opens before sign-in sends no 1001, so the caller must send it after
        // signing in, as the stop-order test does.
        if (LoginCache.getAccount().isNotBlank()) send("1001", JSONObject(), "1")
    }

    /**
     * Reified T keeps the element type in the TypeToken, so Gson builds T objects rather than
     * maps; push<Trade3001Bean> reads a TradePushBean<List<Trade3001Bean>>.
     */
    private inline fun <reified T> push(text: String): TradePushBean<List<T>> =
        gson.fromJson(text, object : TypeToken<TradePushBean<List<T>>>() {}.type)

    override fun onMessage(webSocket: WebSocket, text: String) {
        val bus = EventBus.getDefault()
        // Unknown cmds are ignored. Each branch fills its cache before posting, so handlers that
        // read the cache see the push.
        when (JSON.parseObject(text).getString("cmd")) {
            "2001" -> {
                // 2001 carries one object rather than a list, so it bypasses push.
                val bean = gson.fromJson<TradePushBean<Trade2001Bean>>(text, object : TypeToken<TradePushBean<Trade2001Bean>>() {}.type).data
                MarketDataHolder.setTrade2001(bean)
                bus.post(Trade2001WsEvent(bean))
            }
            "3000" -> push<Trade3000Bean>(text).let { Trade3000Cache.update(it); bus.post(Trade3000WsEvent(it)) }
            "3001" -> push<Trade3001Bean>(text).let { PositionCache.update(it); bus.post(Trade3001WsEvent(it)) }
            "3002" -> push<Trade3002Bean>(text).let { TradeRepository.update(it); bus.post(Trade3002WsEvent(it)) }
            "3003" -> push<Trade3003Bean>(text).let { EntrustCache.update(it); bus.post(Trade3003WsEvent(it)) }
            "3004" -> push<Trade3004Bean>(text).let { OrderCache.update(it); bus.post(Trade3004WsEvent(it)) }
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = reconnect(webSocket)
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = reconnect(webSocket)

    private fun reconnect(webSocket: WebSocket) {
        // The wait runs on a daemon thread, so it neither blocks OkHttp's callback thread nor
        // keeps the JVM alive.
        if (webSocket === socket) thread(isDaemon = true) { Thread.sleep(3000); connect() }
    }

    companion object {
        private val client by lazy { TradeWebSocketClient() }
        fun getInstance() = client
    }
}

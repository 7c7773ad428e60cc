/*
 * Keeps one OkHttp socket to the quote server. send writes {cmd, data} frames, and each push with
 * a contract code is stored in MarketDataManager and then posted. connectState is set on open and
 * cleared on every close or failure; as in the trade client, only a drop of the current socket
 * schedules a new connect.
 */
package com.peltalix.www.webSocket

import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.event.MarketWsEvent
import com.peltalix.www.event.QuoteWsOpenEvent
import com.peltalix.www.http.ApiClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The quote socket (AppSettings' main web socket URL): "7" subscribes and "8" unsubscribes comma-joined contract
 * codes; each pushed quote goes into MarketDataManager and out as a MarketWsEvent. Reconnects 3 s after a drop.
 */
class WebSocketClient private constructor() : WebSocketListener() {
    /** True while the socket is open. */
    val connectState = AtomicBoolean(false)
    /**
     * The same AtomicBoolean as connectState, not a copy.
     */
    val connectedFlag get() = connectState
    private val gson = Gson()
    private var socket: WebSocket? = null

    init { connect() }

    private fun connect() {
        socket = ApiClient.http.newWebSocket(Request.Builder().url(AppSettings.getMainWebsocketUrl()).build(), this)
    }

    fun send(cmd: String, codes: String) = socket?.send(JSONObject().fluentPut("cmd", cmd).fluentPut("data", codes).toJSONString()) ?: false

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // The flag is set before QuoteWsOpenEvent is posted, so its handlers already see the
        // socket as open.
        connectState.set(true)
        EventBus.getDefault().post(QuoteWsOpenEvent())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val bean = gson.fromJson(text, MarketWsDataBean::class.java)
        // A push whose data or cd is missing is dropped before it reaches the cache or the bus.
        val code = bean.data?.cd ?: return
        MarketDataManager.updateQuote(code, bean)
        EventBus.getDefault().post(MarketWsEvent(bean))
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = reconnect(webSocket)
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = reconnect(webSocket)

    private fun reconnect(webSocket: WebSocket) {
        connectState.set(false)
        if (webSocket === socket) thread(isDaemon = true) { Thread.sleep(3000); connect() }
    }

    companion object {
        /**
         * The property and instance() both return this one lazily built client.
         */
        val instance by lazy { WebSocketClient() }
        fun instance() = instance
    }
}

// Stand-in for the futures backend (not the real service): REST on the JDK HTTP server, quote and trade sockets on Java-WebSocket.
package server

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The backend stand-in. REST (POST JSON, reply {retCode, errorCode, message, data}) on [httpPort]; the sockets on
 * [wsPort]: /quote ("7"/"8" subscribe/unsubscribe codes, quote pushes every 500 ms) and /trade (a user's book:
 * "1001" sync, "2500" order, "2501" cancel, "2502" close; pushes 2001 and 3000-3004). The paths are those of the app's ApiClient.ApiService.
 */
class StubServer private constructor(port: Int) {
    val market = Market()
    private val books = HashMap<String, Book>()
    private val quoteSubs = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    private val traders = ConcurrentHashMap<WebSocket, String>()
    private val started = CountDownLatch(1)
    private var serial = 0L
    private val http = HttpServer.create(InetSocketAddress(port), 0)
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-ticker").apply { isDaemon = true } }
    private val ws = object : WebSocketServer(InetSocketAddress(if (port == 0) 0 else port + 1)) {
        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            if (handshake.resourceDescriptor.startsWith("/quote")) quoteSubs[conn] = ConcurrentHashMap.newKeySet()
        }
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) { quoteSubs.remove(conn); traders.remove(conn) }
        override fun onError(conn: WebSocket?, ex: Exception) { ex.printStackTrace() }
        override fun onMessage(conn: WebSocket, message: String) = synchronized(market) { onFrame(conn, message) }
    }

    val httpPort get() = http.address.port
    val wsPort get() = ws.port
    val restUrl get() = "http://localhost:$httpPort/"
    val quoteUrl get() = "ws://localhost:$wsPort/quote"
    val tradeUrl get() = "ws://localhost:$wsPort/trade"

    init {
        http.createContext("/") { handle(it) }
        http.start()
        ws.isReuseAddr = true
        ws.start()
        started.await(10, TimeUnit.SECONDS)
        ticker.scheduleAtFixedRate({ synchronized(market) { tick() } }, 500, 500, TimeUnit.MILLISECONDS)
    }

    fun stop() {
        ticker.shutdownNow(); http.stop(0); ws.stop(1000)
    }

    /** Every contract moves; subscribers get the quotes, and books whose orders or stops the move reaches are pushed. */
    private fun tick() {
        val now = System.currentTimeMillis()
        for (c in market.contracts) {
            c.step(now)
            val frame = JSONObject().fluentPut("cmd", "1").fluentPut("data", c.quoteJson(now)).toJSONString()
            quoteSubs.forEach { (conn, codes) -> if (c.code in codes && conn.isOpen) conn.send(frame) }
            books.values.filter { it.onPrice(c) }.forEach(::push)
        }
    }

    private fun push(book: Book) {
        val frames = book.pushes((++serial).toString()).map { it.toJSONString() }
        traders.forEach { (conn, user) -> if (user == book.user && conn.isOpen) frames.forEach(conn::send) }
    }

    private fun onFrame(conn: WebSocket, message: String) {
        val f = try { JSON.parseObject(message) } catch (e: JSONException) { return } ?: return
        val cmd = f.getString("cmd")
        quoteSubs[conn]?.let { codes ->
            val list = f.getString("data").orEmpty().split(',').mapNotNull { market.contract(it.trim())?.code }
            if (cmd == "7") { codes += list; list.forEach { conn.send(JSONObject().fluentPut("cmd", "1").fluentPut("data", market.contract(it)!!.quoteJson(System.currentTimeMillis())).toJSONString()) } }
            if (cmd == "8") codes -= list.toSet()
            return
        }
        val d = f.getJSONObject("data") ?: JSONObject()
        try {
            val book = books[f.getString("user")] ?: throw ApiError(401, "not signed in")
            traders[conn] = book.user
            when (cmd) {
                "1001" -> {}
                "2500" -> book.place(d)
                "2501" -> book.cancel(d["delegateIdList"].let { v -> if (v is List<*>) v.map { it.toString() } else v.toString().split(',') })
                "2502" -> book.close(d)
                else -> throw ApiError(400, "unknown cmd $cmd")
            }
            push(book)
        } catch (e: ApiError) {
            System.err.println("stub server: $cmd refused: ${e.message}")
            conn.send(JSONObject().fluentPut("cmd", cmd).fluentPut("errorCode", e.code).fluentPut("message", e.message).toJSONString())
        }
    }

    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            val body = JSON.parseObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }) ?: JSONObject()
            val data = synchronized(market) { route(ex.requestURI.path.trim('/'), ex.requestHeaders.getFirst("X-User"), body) }
            200 to result(0, "ok").fluentPut("data", data)
        } catch (e: ApiError) {
            e.code to result(e.code, e.message)
        } catch (e: JSONException) {
            400 to result(400, "bad json")
        } catch (e: Exception) {
            500 to result(500, e.toString())
        }
        val bytes = reply.toJSONString().toByteArray()
        ex.responseHeaders["Content-Type"] = "application/json; charset=utf-8"
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun result(code: Int, message: String?) = JSONObject().fluentPut("retCode", code).fluentPut("errorCode", code).fluentPut("message", message)

    private fun route(path: String, user: String?, d: JSONObject): Any? {
        val now = System.currentTimeMillis()
        val book = { books[user.orEmpty()] ?: throw ApiError(401, "not signed in") }
        val contract = { key: String -> market.contract(d.getString(key)) ?: throw ApiError(400, "unknown contract") }
        val watchEntry = { market.watchEntry(d.getString("contractId")) ?: throw ApiError(400, "unknown contract") }
        return when (path) {
            "user/login" -> d.getString("loginName").takeUnless { it.isNullOrBlank() }?.let { name ->
                books.getOrPut(name) { Book(name, market) }
                JSONObject().fluentPut("userId", name).fluentPut("loginName", name)
            } ?: throw ApiError(400, "empty account")
            "market/exchanges" -> Market.exchanges.map { (id, name) -> JSONObject().fluentPut("exchangeId", id).fluentPut("exchangeName", name) }
            "market/contracts" -> market.listing()
            "market/hotContracts" -> market.contracts.filter { it.main == 1 }.sortedByDescending { c -> c.minutes.filter { it.start >= Contract.dayStart(now) }.sumOf { it.volume } }.take(3).map { it.exchangeJson() }
            "market/products" -> market.products.map(market::productJson)
            "market/tradeCalendar" -> market.calendar(now, 5)
            "market/serverTime" -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(Date(now))
            "watchlist/list" -> book().watchlist.map { (c, main) -> c.exchangeJson(main) }
            "watchlist/add" -> watchEntry().also { e -> book().watchlist.let { if (e !in it) it += e } }.let { (c, main) -> c.exchangeJson(main) }
            "watchlist/remove" -> watchEntry().also { e -> if (!book().watchlist.remove(e)) throw ApiError(400, "not in watchlist") }.let { (c, main) -> c.exchangeJson(main) }
            "quote/timeLine", "quote/minuteKLine", "quote/dayKLine", "quote/weekKLine", "quote/monthKLine" -> {
                val c = market.contract(d.getString("code") ?: d.getString("systemName")) ?: throw ApiError(400, "unknown contract")
                val text = d.getString("endDate") ?: throw ApiError(400, "no endDate")
                val end = try {
                    if (text.length <= 10) SimpleDateFormat("yyyy-MM-dd").parse(text).time + Contract.DAY
                    else SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).time
                } catch (e: ParseException) { throw ApiError(400, "bad endDate") }
                val days = d.getIntValue("daySize"); val months = d.getIntValue("monthSize")
                val minutes = d.getIntValue("minSize").takeIf { it > 0 || days > 0 || months > 0 } ?: 1
                JSONObject().fluentPut("dataList", c.page(minutes, days, months, end, d.getIntValue("pageSize").takeIf { it > 0 } ?: 200))
            }
            "quote/dayTimeLine" -> {
                val day = Contract.dayStart(now - d.getIntValue("dayBack") * Contract.DAY)
                JSONObject().fluentPut("dataList", contract("systemName").page(1, 0, 0, day + Contract.DAY, Int.MAX_VALUE, day))
            }
            "trade/3003" -> book().let { b ->
                val id = d.getString("orderId")
                val order = if (id.isNullOrEmpty()) b.orders.lastOrNull() else b.orders.firstOrNull { it.id == id } ?: throw ApiError(400, "unknown order")
                order?.let(b::entrustJson)
            }
            "trade/cancelOrder", "trade/stopOrder/cancel" -> book().let { b ->
                val id = d.getString("orderId").orEmpty()
                if (!b.cancel(listOf(id))) throw ApiError(400, "nothing to cancel")
                push(b); id
            }
            "trade/stopOrder/modify" -> book().let { b -> b.stopJson(b.modifyStop(d)).also { push(b) } }
            "trade/stopOrder/add" -> book().let { b -> b.stopJson(b.addStop(d)).also { push(b) } }
            else -> throw ApiError(404, "no such path: $path")
        }
    }

    companion object {
        /** Starts HTTP on [port] and the sockets on port + 1 (both on free ports when 0). */
        fun start(port: Int = 0) = StubServer(port)
    }
}

/** `mvn -q -DskipTests compile exec:java -Dexec.mainClass=server.StubServerKt [-Dstub.port=PORT]`: HTTP on PORT (8080), sockets on PORT + 1. */
fun main(args: Array<String>) {
    val s = StubServer.start(args.firstOrNull()?.toInt() ?: System.getProperty("stub.port")?.toInt() ?: 8080)
    println("stub server: REST ${s.restUrl}  quote ${s.quoteUrl}  trade ${s.tradeUrl}")
}

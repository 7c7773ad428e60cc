// Stand-in for the futures backend (not the real service): one user's orders, positions, trades, stop orders and funds.
package server

import com.alibaba.fastjson.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicLong

class ApiError(val code: Int, message: String) : Exception(message)

class Order(val id: String, val contract: Contract, val direction: String, val openOffset: Int, val priceType: String,
            val price: Double, val volume: Int, val positionId: String?, val stopLossPoint: Int, val stopProfitPoint: Int) {
    var state = RESTING
    var fillPrice = 0.0

    /** A market order, or a limit order the last price has reached. */
    fun fillable() = priceType == "M" || (if (direction == "B") contract.last <= price else contract.last >= price)

    companion object { const val RESTING = 1; const val FILLED = 3; const val CANCELLED = 5 }
}

class Position(val id: String, val contract: Contract, val direction: String, var volume: Int, val price: Double) {
    var frozen = 0
    fun profit(at: Double, vol: Int) = (at - price) * vol * contract.product.multiple * (if (direction == "B") 1 else -1)
}

class Stop(val id: String, val position: Position, var profit: Double, var loss: Double, var volume: Int) {
    var state = 0
    /** Long positions stop out at or above the profit price or at or below the loss price, short ones the other way. */
    fun triggered(lp: Double) = if (position.direction == "B") (profit > 0 && lp >= profit) || (loss > 0 && lp <= loss)
        else (profit > 0 && lp <= profit) || (loss > 0 && lp >= loss)
}

/**
 * One user's book: market orders fill at the last price, limit orders when the price reaches them and rest until then;
 * a cancel ends a resting order, a close reduces a position; a fill with stopProfitLoss 1 opens a stop order.
 */
class Book(val user: String, private val market: Market) {
    var balance = 1_000_000.0
    /** Entries as the app sent them: a contract with its isMainConnection; a new user's are the main connections. */
    val watchlist = market.contracts.filter { it.main == 1 }.map { it to 1 }.toMutableList()
    val orders = ArrayList<Order>()
    val positions = ArrayList<Position>()
    val trades = ArrayList<JSONObject>()
    val stops = ArrayList<Stop>()

    private fun newId(prefix: String) = prefix + ids.incrementAndGet()
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    /** "2500": {contractId, direction B/S, openOffset 1 open / 2 close, priceType M/L, volume, price, stopProfitLoss, stopLossPoint, stopProfitPoint}. */
    fun place(d: JSONObject, positionId: String? = null): Order {
        val contract = market.contract(d.getString("contractId")) ?: throw ApiError(400, "unknown contract")
        val direction = d.getString("direction")
        val volume = d.getString("volume")?.toDoubleOrNull()?.toInt() ?: 0
        val priceType = d.getString("priceType") ?: "L"
        val price = d.getString("price")?.toDoubleOrNull() ?: 0.0
        if (direction != "B" && direction != "S" || volume <= 0 || priceType == "L" && price <= 0) throw ApiError(400, "bad order")
        val offset = if (positionId != null) 2 else d.getIntValue("openOffset").coerceIn(1, 2)
        if (offset == 2 && closable(contract, direction, positionId) < volume) throw ApiError(400, "no position to close")
        val spl = d.getIntValue("stopProfitLoss") == 1
        val order = Order(newId("D"), contract, direction, offset, priceType, price, volume, positionId,
            if (spl) d.getIntValue("stopLossPoint") else 0, if (spl) d.getIntValue("stopProfitPoint") else 0)
        orders += order
        if (order.fillable()) fill(order) else if (offset == 2) freeze(order, order.volume)
        return order
    }

    /** "2502": {positionId, priceType, volume, price}: an order against that position. */
    fun close(d: JSONObject): Order {
        val p = positions.firstOrNull { it.id == d.getString("positionId") } ?: throw ApiError(400, "unknown position")
        d["contractId"] = p.contract.code
        d["direction"] = if (p.direction == "B") "S" else "B"
        return place(d, p.id)
    }

    /** "2501" / cancelOrder: ends resting orders, or stop orders, of these ids; false when none matched. */
    fun cancel(ids: Collection<String>): Boolean {
        var hit = false
        orders.filter { it.id in ids && it.state == Order.RESTING }.forEach { freeze(it, -it.volume); it.state = Order.CANCELLED; hit = true }
        stops.filter { it.id in ids && it.state == 0 }.forEach { it.state = 2; hit = true }
        return hit
    }

    /** Positions the order closes: the given one, or those of the other direction in the contract, oldest first. */
    private fun targets(contract: Contract, direction: String, positionId: String?) =
        positions.filter { if (positionId != null) it.id == positionId else it.contract == contract && it.direction != direction }

    private fun closable(contract: Contract, direction: String, positionId: String?) = targets(contract, direction, positionId).sumOf { it.volume - it.frozen }

    private fun freeze(order: Order, volume: Int) {
        if (order.openOffset != 2) return
        var left = volume
        for (p in targets(order.contract, order.direction, order.positionId)) {
            val n = if (volume > 0) minOf(left, p.volume - p.frozen) else maxOf(left, -p.frozen)
            p.frozen += n; left -= n
        }
    }

    /** Fills at the last price: opens a position (and its stop order), or closes positions and books the profit. */
    private fun fill(order: Order) {
        val c = order.contract
        val price = c.last
        order.state = Order.FILLED; order.fillPrice = price
        var profit = 0.0
        if (order.openOffset == 1) {
            val p = Position(newId("P"), c, order.direction, order.volume, price)
            positions += p
            if (order.stopLossPoint > 0 || order.stopProfitPoint > 0) {
                val sign = if (order.direction == "B") 1 else -1
                stops += Stop(newId("S"), p, if (order.stopProfitPoint > 0) c.round(price + sign * order.stopProfitPoint * c.product.tick) else 0.0,
                    if (order.stopLossPoint > 0) c.round(price - sign * order.stopLossPoint * c.product.tick) else 0.0, order.volume)
            }
        } else {
            var left = order.volume
            for (p in targets(c, order.direction, order.positionId)) {
                val n = minOf(left, p.volume)
                profit += p.profit(price, n)
                p.volume -= n; p.frozen = minOf(p.frozen, p.volume); left -= n
                if (left == 0) break
            }
            positions.filter { it.volume == 0 }.forEach { p -> stops.filter { it.position == p && it.state == 0 }.forEach { it.state = 2 } }
            positions.removeAll { it.volume == 0 }
        }
        val fee = FEE * order.volume
        balance += profit - fee
        trades += JSONObject().fluentPut("userId", user).fluentPut("contractCode", c.code).fluentPut("contractName", "${c.product.name} ${c.code}")
            .fluentPut("direction", order.direction).fluentPut("openOffsetName", if (order.openOffset == 1) "open" else "close")
            .fluentPut("volume", order.volume.toString()).fluentPut("tradePrice", price).fluentPut("systemFee", fee)
            .fluentPut("closeProfit", profit).fluentPut("createTime", now())
    }

    /** After a price move: fills the resting orders it reaches and fires the stops it triggers; true when anything changed. */
    fun onPrice(contract: Contract): Boolean {
        var changed = false
        orders.filter { it.contract == contract && it.state == Order.RESTING && it.fillable() }.forEach { freeze(it, -it.volume); fill(it); changed = true }
        stops.filter { it.position.contract == contract && it.state == 0 && it.triggered(contract.last) }.forEach { s ->
            s.state = 1; changed = true
            if (s.position in positions) {
                val p = s.position
                val o = Order(newId("D"), contract, if (p.direction == "B") "S" else "B", 2, "M", 0.0, minOf(s.volume, p.volume - p.frozen), p.id, 0, 0)
                if (o.volume > 0) { orders += o; fill(o) }
            }
        }
        return changed
    }

    /** stopOrder/modify: {orderId, triggerProfitPrice, triggerLossPrice, volume}. */
    fun modifyStop(d: JSONObject): Stop {
        val s = stops.firstOrNull { it.id == d.getString("orderId") && it.state == 0 } ?: throw ApiError(400, "unknown stop order")
        s.profit = d.getDoubleValue("triggerProfitPrice"); s.loss = d.getDoubleValue("triggerLossPrice")
        d.getString("volume")?.toDoubleOrNull()?.let { s.volume = it.toInt().coerceIn(1, s.position.volume) }
        return s
    }

    /** stopOrder/add: {positionId, triggerProfitPrice, triggerLossPrice, volume}: a stop order on that position (0 sets no trigger). */
    fun addStop(d: JSONObject): Stop {
        val p = positions.firstOrNull { it.id == d.getString("positionId") } ?: throw ApiError(400, "unknown position")
        return Stop(newId("S"), p, 0.0, 0.0, p.volume).also { stops += it; modifyStop(d.fluentPut("orderId", it.id)) }
    }

    fun orderJson(o: Order) = JSONObject().fluentPut("delegateId", o.id).fluentPut("contractCode", o.contract.code)
        .fluentPut("direction", o.direction).fluentPut("conditionPrice", if (o.state == Order.FILLED) o.fillPrice else o.price)
        .fluentPut("volume", o.volume.toString()).fluentPut("state", o.state)

    fun entrustJson(o: Order) = JSONObject().fluentPut("orderId", o.id).fluentPut("contractCode", o.contract.code)
        .fluentPut("direction", o.direction).fluentPut("price", o.price).fluentPut("volume", o.volume.toString())
        .fluentPut("state", when (o.state) { Order.RESTING -> 0; Order.FILLED -> 1; else -> 2 })

    fun stopJson(s: Stop) = JSONObject().fluentPut("orderId", s.id).fluentPut("contractCode", s.position.contract.code)
        .fluentPut("state", s.state).fluentPut("triggerProfitPrice", s.profit).fluentPut("triggerLossPrice", s.loss)
        .fluentPut("timeConditionType", 1).fluentPut("volume", s.volume.toString())

    private fun margin(p: Position) = p.price * p.volume * p.contract.product.multiple * MARGIN_RATE

    fun positionJson(p: Position) = JSONObject().fluentPut("userId", user).fluentPut("contractCode", p.contract.code)
        .fluentPut("positionId", p.id).fluentPut("productId", p.contract.product.code)
        .fluentPut("contractName", "${p.contract.product.name} ${p.contract.code}").fluentPut("exchangeId", p.contract.product.exchangeId)
        .fluentPut("direction", p.direction).fluentPut("volume", p.volume.toString()).fluentPut("frozenVolume", p.frozen)
        .fluentPut("tradePrice", p.price).fluentPut("contractMultiple", p.contract.product.multiple)
        .fluentPut("contractMargin", margin(p)).fluentPut("systemMargin", margin(p))
        .fluentPut("gainLossCalculatePrice", p.contract.last).fluentPut("positionGainLoss", p.profit(p.contract.last, p.volume))
        .fluentPut("basePositionGainLoss", p.profit(p.contract.last, p.volume))

    /** Funds: equity = balance + open profit; available = equity - margin - margin held by resting opens. */
    fun fundsJson(): JSONObject {
        val equity = balance + positions.sumOf { it.profit(it.contract.last, it.volume) }
        val margin = positions.sumOf { margin(it) }
        val held = orders.filter { it.state == Order.RESTING && it.openOffset == 1 }.sumOf { it.price * it.volume * it.contract.product.multiple * MARGIN_RATE }
        val f = { v: Double -> String.format(java.util.Locale.US, "%.2f", v) }
        return JSONObject().fluentPut("dynamicEquity", f(equity)).fluentPut("availableFund", f(equity - margin - held))
            .fluentPut("riskDegree", f(if (equity > 0) margin / equity * 100 else 0.0))
    }

    /** The pushes of the whole book: 3000 orders, 3001 positions, 3002 trades, 3003 resting orders, 3004 stops, 2001 funds. */
    fun pushes(serial: String): List<JSONObject> = listOf(
        "3000" to orders.map(::orderJson), "3001" to positions.map(::positionJson), "3002" to trades,
        "3003" to orders.filter { it.state == Order.RESTING }.map(::entrustJson), "3004" to stops.map(::stopJson), "2001" to fundsJson(),
    ).map { (cmd, data) -> JSONObject().fluentPut("cmd", cmd).fluentPut("serialNum", serial).fluentPut("bLast", true).fluentPut("data", data) }

    companion object {
        private val ids = AtomicLong()
        const val FEE = 2.0
        const val MARGIN_RATE = 0.1
    }
}

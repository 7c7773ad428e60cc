/*
 * Draws one contract's intraday chart of one-minute bars and keeps the last bar current from
 * pushed quotes. Its tool buttons open popups that place or cancel orders, move or cancel stops,
 * and set local price warnings. loadChart fetches the server time and the day's bars, then draws
 * the order, stop and warning lines and arms a timer aligned to the server's next minute; load
 * pages older days in from the left. Quotes flow through updateMarketData into updateQuote, which
 * tracks the volume total and average price between quotes. Trade pushes and warning events redraw
 * only the lines of their own tag.
 */
package com.peltalix.www.fragment

import android.content.Context
import androidx.lifecycle.lifecycleScope
import base.BaseBindingFragment
import com.alibaba.fastjson.JSONObject
import com.github.chart.entities.KEntity
import com.github.chart.entities.OrderEntity
import com.peltalix.www.R
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.EntrustCache
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.app.OrderCache
import com.peltalix.www.app.WarningStore
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.bean.TimeLineBean
import com.peltalix.www.bean.WarningBean
import com.peltalix.www.databinding.FragmentHoldingBinding
import com.peltalix.www.event.Trade3003WsEvent
import com.peltalix.www.event.Trade3004WsEvent
import com.peltalix.www.event.WarnedEvent
import com.peltalix.www.http.ApiClient
import com.peltalix.www.popwindow.DrawAnalysisPopWindow
import com.peltalix.www.popwindow.DrawOrderPopWindow
import com.peltalix.www.popwindow.DrawStopLossPopWindow
import com.peltalix.www.popwindow.SaveLinePopWindow
import com.peltalix.www.popwindow.WarningDrawPopWindow
import com.peltalix.www.utils.ContractUtils
import com.peltalix.www.utils.DateTimeUtils
import com.peltalix.www.utils.MathUtils
import com.peltalix.www.utils.QuoteSubscriber
import com.peltalix.www.utils.ToastUtils
import com.peltalix.www.utils.TradeCalendarUtils
import com.peltalix.www.view.chart.KLineView
import com.peltalix.www.webSocket.TradeWebSocketClient
import http.HttpErrorMapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The contract's time-share chart (1-minute bars of the day, older days paged in on the left) with the drawing
 * tools: order lines sent to the trade server, stop-loss lines, local price warnings and analysis lines.
 */
class HoldingFragment : BaseBindingFragment<FragmentHoldingBinding>(), KLineView.LoadMoreCallback {
    /** The host, told when a drawing popup closes (set when the activity implements it). */
    interface Listener {
        fun updateAnalysisGolds()
        fun updateAppendOrder()
        fun updateStopLoss()
        fun onClosed()
    }

    /**
     * Null unless the hosting activity implements Listener, so callers must allow for there being
     * no host.
     */
    var listener: Listener? = null

    /**
     * Changed through updateExchange, which also reloads; setting the field directly reloads
     * nothing.
     */
    var exchangeBean: ExchangeBean? = null

    /** The job sending an order or stop and refreshing its lines. */
    var refreshJob: Job? = null
    /** The job saving or removing a warning. */
    var warnJob: Job? = null
    var selectedTag: String? = null

    /** The contract's running volume total (QuoteBean.ts) when the current bar started. */
    var lastTs = 0.0
    /** Volume traded in the current bar. */
    var tickVolume = 0.0
    /**
     * loadChart reads this right after ServerTimeUpdater runs and treats 0 or less as no server
     * time.
     */
    var serverTime = 0L

    val tradeUrl: String get() = AppSettings.getRestful()

    /**
     * When false, quotes bypass the subscriber and go straight into the bar totals without a
     * redraw.
     */
    private var pageVisible = true
    /**
     * Seeded from the last loaded bar's avg. updateQuote then combines it with each quote's price,
     * weighted by the newly traded volume against the earlier total.
     */
    private var avgPrice = 0.0
    /**
     * The running volume total from the last quote taken. 0 means there is no baseline yet, so the
     * next quote only sets it.
     */
    private var lastTotal = 0.0
    /**
     * The number of older trading days paged in so far; load asks for the day before the oldest
     * one.
     */
    private var dayBack = 0
    /** Server clock minus this device's clock. */
    private var clockOffset = 0L
    /**
     * At most one tick is pending, because armTick cancels the previous job before launching a new
     * one.
     */
    private var tickJob: Job? = null
    /**
     * Created on first use, which is the first quote that arrives while the page is visible.
     */
    private val quoteSubscriber by lazy { QuoteSubscriber(QuoteListener(this)) }

    override fun getLayoutId() = R.layout.fragment_holding

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host that implements Listener is kept; otherwise the field keeps whatever was set
        // before.
        if (context is Listener) listener = context
    }

    /** Each tool opens a new popup on the current chart. */
    override fun initView() {
        // The same chart instance is handed to every popup, so the lines they draw land on this
        // chart.
        val chart = binding.chart
        chart.loadMoreCallback = this
        binding.toolOrder.setOnClickListener {
            // Disabling the tool stops a second popup of the same kind from opening while this one
            // is shown. Re-enabling it falls to updateOrderState(true, ...).
            updateOrderState(false, "3003")
            DrawOrderPopWindow(requireActivity(), chart).apply {
                listener = OrderPopListener(this@HoldingFragment)
                tickSize = ContractUtils.tickSize(exchangeBean?.contractCode)
                setOnDismissListener(OrderDismissListener(this@HoldingFragment))
            }.showPopupWindow(it)
        }
        binding.toolStop.setOnClickListener {
            updateOrderState(false, "3004")
            DrawStopLossPopWindow(requireActivity(), chart).apply {
                listener = StopLossPopListener(this@HoldingFragment)
                tickSize = ContractUtils.tickSize(exchangeBean?.contractCode)
                setOnDismissListener(StopLossDismissListener(this@HoldingFragment))
            }.showPopupWindow(it)
        }
        binding.toolWarn.setOnClickListener {
            // Unlike the order and stop tools, the warning and analysis tools stay enabled while
            // their popup is open.
            WarningDrawPopWindow(requireActivity(), chart).apply {
                listener = WarningPopCallback(this@HoldingFragment)
                setOnDismissListener(WarningPopDismissListener(this@HoldingFragment))
            }.showPopupWindow(it)
        }
        binding.toolAnalysis.setOnClickListener {
            DrawAnalysisPopWindow(requireActivity(), chart).apply {
                listener = AnalysisPopListener(this@HoldingFragment)
                setOnDismissListener(AnalysisDismissListener(this@HoldingFragment))
            }.showPopupWindow(it)
        }
        binding.toolLines.setOnClickListener {
            SaveLinePopWindow(requireActivity(), chart).apply { listener = SaveLinePopListener(this@HoldingFragment) }.showPopupWindow(it)
        }
        // Loading starts here, so a contract set before the view existed gets drawn now.
        loadChart()
    }

    /** Enables or disables the tool of the lines tagged tag ("3003" orders, "3004" stops) while its popup is open. */
    fun updateOrderState(enable: Boolean, tag: String) {
        (if (tag == "3003") binding.toolOrder else binding.toolStop).isEnabled = enable
    }

    /** Loads the day's time-share bars and the server time, then draws the trade lines and starts the bar timer. */
    private fun loadChart() {
        // Without a contract, nothing loads and no timer starts.
        val bean = exchangeBean ?: return
        val context = requireContext()
        lifecycleScope.launch {
            // Network failures are turned into an error result by HttpErrorMapper, so the steps
            // below run either way.
            val timeResult: HttpResult<String> = try {
                ApiClient.getService(tradeUrl).serverTime()
            } catch (e: Throwable) {
                HttpErrorMapper.map(context, e)
            }
            ServerTimeUpdater(timeResult, this@HoldingFragment)
            // A server time of 0 or less keeps the previous offset (0 at first), so the bars then
            // follow the device clock.
            if (serverTime > 0) clockOffset = serverTime - System.currentTimeMillis()
            val page = fetchTimeLine(context, ContractUtils.getSystemCode(bean), this@HoldingFragment)
            // A failed page stops here: the chart keeps its old bars, no lines are drawn and no
            // timer is armed.
            if (page.retCode != 0) return@launch
            val list = entities(page.data?.dataList.orEmpty())
            val quote = MarketDataManager.getMarketData(bean.contractCode ?: "")?.data
            // Price precision comes from the cached quote's py, or 2 when no quote is cached.
            binding.chart.initConfig(quote?.py ?: 2, 2)
            // The reference price is the previous settle when it is positive, otherwise the
            // previous close, and 0.0 when there is no quote.
            binding.chart.setKEntities(list, quote?.let { if (it.pslp > 0) it.pslp else it.pclp } ?: 0.0, bean.contractCode ?: "")
            // The live bar continues from the last loaded bar's average and volume; an empty day
            // starts both at 0.
            avgPrice = list.lastOrNull()?.avg ?: 0.0
            tickVolume = list.lastOrNull()?.volume ?: 0.0
            // A fresh day resets paging, so the next load again asks for the day before today.
            dayBack = 0
            drawLines()
            // Saved analysis lines for the chart's current period are drawn after the trade lines.
            binding.chart.drawAnalysisData(true, ToastUtils.getAnalysisData(context, binding.chart.period), bean)
            startTimer()
        }
    }

    /** Arms the bar timer for the next whole minute of the server clock. */
    private fun startTimer() {
        // Example: a server time of 125_000 ms gives next = (2 + 1) * 60_000 = 180_000 and a wait
        // of 55_000. At exactly 120_000, the wait is a full minute.
        val now = System.currentTimeMillis() + clockOffset
        val next = (now / MINUTE + 1) * MINUTE
        armTick(next, next - now)
    }

    /** Pages the previous trading day in on the left. */
    override fun load() {
        val bean = exchangeBean ?: return
        // With dayBack 0 the offset is -1, the trading day before today. If there is no calendar
        // for that day, no request is made.
        val calendar = TradeCalendarUtils.getTradeCalendar(bean.productCode, System.currentTimeMillis(), -(dayBack + 1)) ?: return
        val context = requireContext()
        lifecycleScope.launch {
            val page = TimeLinePageLoader(context, ContractUtils.getSystemCode(bean), calendar, this@HoldingFragment)
            if (page.retCode == 0) {
                // dayBack only counts successful pages, so a failed page is retried for the same
                // day.
                dayBack++
                binding.chart.appendLeftKEntities(entities(page.data?.dataList.orEmpty()))
            }
        }
    }

    /**
     * Rows with a missing or non-positive close are dropped, so they never reach the chart as
     * zero-price bars.
     */
    private fun entities(rows: List<TimeLineBean>) = rows.filter { (it.closePrice ?: 0.0) > 0.0 }.map {
        // Times are parsed with the yyyy-MM-dd HH:mm:ss pattern into epoch milliseconds for each
        // bar.
        KEntity(DateTimeUtils.toMillis(it.time, "yyyy-MM-dd HH:mm:ss")).apply {
            open = it.openPrice; high = it.highPrice; low = it.lowPrice; close = it.closePrice
            avg = it.avgPrice; volume = it.volume; count = it.count
        }
    }

    /** After a new bar at timestamp, waits for the next minute's bar. */
    fun onTimerTick(timestamp: Long) = armTick(timestamp + MINUTE, MINUTE)

    private fun armTick(timestamp: Long, wait: Long) {
        // Cancelling first keeps a single timer chain, even when startTimer and onTimerTick
        // overlap.
        tickJob?.cancel()
        tickJob = lifecycleScope.launch {
            delay(wait)
            // Nothing here re-arms after the tick; a later bar is scheduled only when onTimerTick
            // is called.
            QuoteTickHandler(this@HoldingFragment).onTickTimer(timestamp)
        }
    }

    /** Takes a quote of the contract into the current bar (the running total's growth adds to its volume); with flag the chart shows it. */
    fun updateQuote(quote: QuoteBean, flag: Boolean) {
        // Quotes for other contracts are ignored and leave the totals untouched.
        if (quote.cd != exchangeBean?.contractCode) return
        // Example: with lastTotal 1_000 and ts 1_030, delta is 30. It is added to tickVolume and
        // weighted by lp against the earlier 1_000 in the average.
        val delta = quote.ts - lastTotal
        if (avgPrice > 0.0 && lastTotal > 0.0 && delta > 0.0) {
            avgPrice = MathUtils.calcAverage(quote.lp * delta, delta, lastTotal * avgPrice, lastTotal)
        }
        // The first quote after a reset only sets the baseline. A total that falls or stays the
        // same leaves the volume unchanged.
        if (lastTotal > 0.0 && delta > 0.0) tickVolume += delta
        // The baseline follows every quote, including one with a lower total.
        lastTotal = quote.ts
        // With flag false, the bar still accumulates but the chart is not redrawn.
        if (flag) binding.chart.updateLatest(quote, tickVolume, avgPrice)
    }

    fun updateMarketData(item: MarketWsDataBean) {
        val quote = item.data ?: return
        // Hidden pages skip the subscriber and the redraw, but keep volume and average current for
        // when they show again.
        if (pageVisible) quoteSubscriber.post(quote) else updateQuote(quote, false)
    }

    override fun refreshQuote() {
        // Redraws the latest bar from the cached quote; an empty cache does nothing.
        MarketDataManager.getMarketData(exchangeBean?.contractCode ?: "")?.data?.let { updateQuote(it, true) }
    }

    fun updateExchange(exchange: ExchangeBean?) {
        // The same code returns at once, so the chart is not reloaded and the totals are kept.
        if (exchange?.contractCode == exchangeBean?.contractCode) return
        exchangeBean = exchange
        // Resetting the totals makes the first quote for the new contract a baseline rather than a
        // volume jump.
        lastTs = 0.0
        lastTotal = 0.0
        // Without a view, loading waits for initView.
        if (view != null) loadChart()
    }

    /** Reloads the chart (refresh), or redraws the lines tagged tag (every trade line for null). */
    fun refreshPage(refresh: Boolean = true, tag: String? = null) {
        // Any loading indicator is dismissed before either path runs.
        dismissLoading()
        if (refresh) loadChart() else drawLines(tag)
    }

    private fun drawLines(tag: String? = null) {
        val chart = binding.chart
        // Only lines in state 0 are drawn. A null tag redraws orders, stops and warnings together.
        if (tag == null || tag == "3003") chart.drawEntrustData(EntrustCache.getList().filter { it.state == 0 })
        // Stop lines are drawn against the current last price, or 0.0 when no quote is cached.
        if (tag == null || tag == "3004") chart.drawStopData(OrderCache.getList().filter { it.state == 0 }, lastPrice())
        if (tag == null || tag == "Warning") chart.drawWarningData(WarningStore.getList(LoginCache.getAccount()).filter { it.state == 0 })
    }

    private fun lastPrice() = MarketDataManager.getMarketData(exchangeBean?.contractCode ?: "")?.data?.lp ?: 0.0

    /**
     * Each push redraws only its own kind of line; the event's contents are not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTrade3003(event: Trade3003WsEvent?) = drawLines("3003")

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTrade3004(event: Trade3004WsEvent?) = drawLines("3004")

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWarned(event: WarnedEvent?) = drawLines("Warning")

    /**
     * Sends the order line as a limit order (a resting order at another price is cancelled first); a line without a
     * side buys below the last price and sells above it. Then the latest entrust is fetched, saved and drawn.
     */
    fun editOrder(entity: OrderEntity) {
        val code = exchangeBean?.contractCode ?: return
        val trade = TradeWebSocketClient.getInstance()
        // If the id is already resting, that order is cancelled before the new one is sent. Both
        // messages go over the same socket, in that order.
        if (EntrustCache.getList().any { it.orderId == entity.id }) {
            trade.send("2501", JSONObject().apply { put("delegateIdList", entity.id) }, "6")
        }
        val params = JSONObject()
        params["contractId"] = code
        // Example: with a last price of 100, a line at 99 gives B and a line at 101 gives S; a
        // price equal to the last price buys.
        params["direction"] = entity.direction.ifBlank { if (entity.price <= lastPrice()) "B" else "S" }
        params["openOffset"] = 1
        params["priceType"] = "L"
        // The volume is truncated to a whole number, so 2.7 becomes 2.
        params["volume"] = entity.volume.toInt().toString()
        params["price"] = entity.price
        params["stopProfitLoss"] = 0
        trade.send("2500", params, "2")
        val ctx = context
        // Replaces refreshJob without cancelling any earlier job.
        refreshJob = lifecycleScope.launch {
            val result = TradeApiCallLambda(ctx, this@HoldingFragment, emptyMap())()
            // The result is saved and drawn only when errorCode is 0.
            if (result.errorCode == 0) Trade3003SaveLambda(this@HoldingFragment, result)()
        }
    }

    /** Cancels a resting order; an unsent line just leaves the chart. */
    fun cancelOrder(entity: OrderEntity) {
        // If no resting order has this id, only draw mode ends and nothing is sent to the server.
        if (EntrustCache.getList().none { it.orderId == entity.id }) return binding.chart.exitDrawModel()
        TradeWebSocketClient.getInstance().send("2501", JSONObject().apply { put("delegateIdList", entity.id) }, "6")
    }

    /** Moves the stop order's loss trigger to the line's price plus distance. */
    fun stopLossOrder(entity: OrderEntity, distance: Double = 0.0) {
        // A stop that is missing from OrderCache is ignored.
        val order = OrderCache.getList().firstOrNull { it.orderId == entity.id } ?: return
        val params = JSONObject()
        params["orderId"] = order.orderId
        // Profit trigger, volume and time condition are copied from the cached order; only the
        // loss trigger moves. Example: a line at 50.0 with distance 0.5 sends 50.5.
        params["triggerProfitPrice"] = order.triggerProfitPrice
        params["triggerLossPrice"] = entity.price + distance
        params["volume"] = order.volume
        params["timeConditionType"] = order.timeConditionType
        stopRequest { ApiClient.getService(it).modifyStopProfitLoss(params) }
    }

    fun cancelStopLoss(entity: OrderEntity) {
        stopRequest { ApiClient.getService(it).cancelStopProfitLoss(JSONObject().apply { put("orderId", entity.id) }) }
    }

    /**
     * The context is taken before launch, so this must be called while the fragment is attached.
     */
    private fun stopRequest(call: suspend (Context) -> HttpResult<Any>) {
        val context = requireContext()
        refreshJob = lifecycleScope.launch {
            val result = try {
                call(context)
            } catch (e: Throwable) {
                // Exceptions become an error result, so every outcome reaches the branch below.
                HttpErrorMapper.map(context, e)
            }
            // Success redraws only the stop lines, and refreshPage also dismisses loading; failure
            // goes to ErrorResultCoroutine.
            if (result.errorCode == 0) refreshPage(false, "3004") else ErrorResultCoroutine(result)()
        }
    }

    /**
     * Saves the warning line's price into its warning: a saved warning's up line sets the up price and its other
     * line the down price; a new line starts a new warning of the contract, up when at or above the last price.
     */
    fun handleOrderModify(entity: OrderEntity) {
        val code = exchangeBean?.contractCode ?: return
        // The line's priceTag is compared with this text, so warning lines must carry exactly this
        // string.
        val upTag = getString(R.string.warning_up_price_tag)
        // The last price is read before launching, so the up or down choice uses the price at the
        // moment of the edit.
        val last = lastPrice()
        warnJob = lifecycleScope.launch {
            val saved = WarningStore.getList(LoginCache.getAccount()).firstOrNull { it.warnId == entity.id }
            // A new warning's id is the contract code, a dash and the current millis.
            val bean = saved ?: WarningBean("$code-${System.currentTimeMillis()}", code)
            // Example: with a last price of 100, a new line at 100 becomes an up price and a line
            // at 99.5 becomes a down price.
            val up = if (saved != null) entity.priceTag == upTag else entity.price >= last
            if (up) bean.warningUpPrice = entity.price else bean.warningDownPrice = entity.price
            WarningStore.save(bean.warnId, bean)
            drawLines("Warning")
        }
    }

    /** Removes the warning the line belongs to. */
    fun handleOrderCancel(entity: OrderEntity) {
        warnJob = lifecycleScope.launch {
            // The whole warning is removed, with both its up and down prices, not just the line
            // that was tapped.
            WarningStore.remove(entity.id)
            drawLines("Warning")
        }
    }

    fun setFragmentVisible(value: Boolean) {
        pageVisible = value
    }

    fun setFragmentEnabled(value: Boolean) {
        // Returns without a view, because reading binding needs one.
        if (view == null) return
        listOf(binding.toolOrder, binding.toolStop, binding.toolWarn, binding.toolAnalysis, binding.toolLines)
            .forEach { it.isEnabled = value }
    }

    fun setFragmentLoading(value: Boolean) = if (value) showLoading() else dismissLoading()

    /** An active page advances its bars each minute; an inactive one stops the timer. */
    fun setFragmentActive(value: Boolean) {
        // Activation re-aligns the timer to the next server minute rather than resuming the old
        // schedule.
        if (value) startTimer() else tickJob?.cancel()
    }

    /** Shows or hides the page's loading state; position is the detail page it is meant for (1, or null for all). */
    fun setLoading(isVisible: Boolean, position: Int?) {
        // Calls meant for other page positions are ignored.
        if (position == null || position == 1) setFragmentLoading(isVisible)
    }

    private companion object {
        /**
         * One minute in milliseconds, used as the bar length and the timer step.
         */
        const val MINUTE = 60_000L
    }
}

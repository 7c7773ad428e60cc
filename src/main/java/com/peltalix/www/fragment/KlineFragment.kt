/*
 * Shows a candlestick chart for one contract and keeps it current. loadChart fetches the newest
 * page and loadMore fetches older pages; each turns server rows into KEntity objects, off the main
 * thread, and hands them to the chart on the main thread. The endDate field carries the paging
 * position from one request to the next. Pushed quotes pass through onMarketData, which adds up
 * volume and average price and then posts to quoteSubscriber, ending in updateLatest. A one-second
 * server-time poll feeds klineBuilder, which either updates the last bar or, through
 * NewBarCallback, appends a new one. reset() must run before any reload so totals from the
 * previous contract or period do not carry over.
 */
package com.peltalix.www.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import base.BaseBindingFragment
import com.github.chart.entities.KEntity
import com.orhanobut.hawk.Hawk
import com.peltalix.www.R
import com.peltalix.www.activity.CommonIndexActivity
import com.peltalix.www.activity.KlinePeriodActivity
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.EntrustCache
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.app.OrderCache
import com.peltalix.www.app.PositionCache
import com.peltalix.www.app.Trade3000Cache
import com.peltalix.www.app.WarningStore
import com.peltalix.www.bean.CommonIndexBean
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.KlinePeriodBean
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.databinding.FragmentKlineBinding
import com.peltalix.www.event.Trade3000WsEvent
import com.peltalix.www.event.Trade3001WsEvent
import com.peltalix.www.event.Trade3003WsEvent
import com.peltalix.www.event.Trade3004WsEvent
import com.peltalix.www.event.WarnedEvent
import com.peltalix.www.http.ApiClient
import com.peltalix.www.popwindow.KlineSwitchPopWindow
import com.peltalix.www.utils.ContractUtils
import com.peltalix.www.utils.DateTimeUtils
import com.peltalix.www.utils.KlineBuilder
import com.peltalix.www.utils.LogUtils
import com.peltalix.www.utils.MathUtils
import com.peltalix.www.utils.QuoteSubscriber
import com.peltalix.www.utils.ToastUtils
import com.peltalix.www.utils.TradeCalendarUtils
import com.peltalix.www.view.chart.KLineView
import http.HttpErrorMapper
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.properties.Delegates
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 图表界面
 */
class KlineFragment(private val layoutRes: Int = R.layout.fragment_kline) :
    BaseBindingFragment<FragmentKlineBinding>(),
    KLineView.OnChartCustomGestureListener,
    KLineView.LoadMoreCallback {

    /**
     * Implemented by the host activity and picked up in onAttach; setPeriod calls it only for
     * period changes started inside this fragment.
     */
    interface PeriodChangeListener {
        fun onPeriodChanged(period: KlinePeriodBean)
    }

    /**
     * Stays null when the attached context does not implement PeriodChangeListener, so period
     * changes are then reported to no one.
     */
    private var periodChangeListener: PeriodChangeListener? = null
    /**
     * Read from the activity's "bean" extra in initView and replaced by setExchange; while null,
     * loads return early and no trade lines are drawn.
     */
    private var exchange: ExchangeBean? = null
    /**
     * updateLatest and onMarketData ignore quotes while this is false; reset() sets it to false
     * before every reload.
     */
    internal var isChartReady = false
    private var tickTime = 0L
    /**
     * Last cumulative volume (ts) seen in onMarketData; the gap to the next push is the volume
     * traded since. Zero means no push has been seen, so the first push adds nothing to volume.
     */
    private var lastTotalVolume = 0.0
    /**
     * Volume of the latest bar: it grows with each push and is set back to zero by
     * appendLatestTick when a new bar starts.
     */
    internal var volume = 0.0
    /**
     * Written only while it is still zero, from the first accepted push, as that push's total
     * minus the volume already counted.
     */
    private var baseVolume = 0.0
    /**
     * Running average price; onMarketData updates it only once it is above zero and a previous
     * total exists.
     */
    internal var avgPrice = 0.0
    /**
     * Starts as the period stored in LoginCache; onResume replaces it with the first configured
     * period when the stored one is not in the list.
     */
    internal var period: KlinePeriodBean = LoginCache.getKlinePeriod()

    /** 请求数据的截止时间 */
    internal var endDate = ""
    /**
     * Each quote posted to the subscriber goes to updateLatest; onMarketData posts only while the
     * fragment is visible.
     */
    private val quoteSubscriber by lazy { QuoteSubscriber { quote -> updateLatest(quote) } }

    /** K线切换弹窗 */
    private val switchPopWindow by lazy {
        // KlineSwitchListener reaches the fragment through a weak reference, while
        // KlineSwitchCallback is an inner class that uses the fragment directly.
        KlineSwitchPopWindow(
            mContext,
            KlineSwitchListener(this), KlineSwitchCallback()
        )
    }

    /** ------------------k线配置---------------- */
    /** 显示分析线 */
    private var showAnalysisLine: Boolean = AppSettings.isShowAnalysisLine()

    /** 显示委托线 */
    private var showEntrustLine: Boolean = AppSettings.isShowEntrustLine()

    /** 显示止损线 */
    private var showStopLine: Boolean = AppSettings.isShowStopLine()

    /** 显示持仓线 */
    private var showPositionLine: Boolean = AppSettings.isShowPositionLine()

    /** 显示预警线 */
    private var showWarningLine: Boolean = AppSettings.isShowWarningLine()

    /** 显示条件单线 */
    private var show3000Line: Boolean = AppSettings.isShow3000Line()

    /** K线生成器（处理Tick归并） */
    private val klineBuilder by lazy {
        // The first callback handles a tick inside the current bar by updating the last chart
        // entity with the value the builder passes in. The NewBarCallback instance handles a tick
        // that needs a new bar.
        KlineBuilder(
            { i ->
                val index = binding.klineView.proxyEntitysSize

                // An empty chart has no last bar to update, so the tick is dropped.
                if (index <= 0) {
                    return@KlineBuilder
                }

                // For example, with 120 entities the update goes to index 119.
                val end = index - 1

                binding.klineView.quoteUpdate(end, i)
            },
            NewBarCallback()
        )
    }

    /** ------------end:k线配置---------------- */
    /**
     * 行情交易日历（判断是否交易时间）
     * @return 时间戳是否在当日交易时段内
     */
    private fun isTradingTime(timestamp: Long): Boolean {
        // Null when no contract is set; it is passed on as is to the calendar lookup.
        val productCode = exchange?.productCode

        val today = System.currentTimeMillis()

        // The calendar is always today's (offset 0), so a timestamp from another day is checked
        // against today's trading frames.
        val todayCalendar = TradeCalendarUtils.getTradeCalendar(productCode, today, 0)

        // Frame bounds are parsed as "yyyy-MM-dd HH:mm:ss". The start is inclusive and the end
        // exclusive, so a frame ending at 11:30:00 rejects a tick at exactly 11:30:00. A missing
        // calendar or frame list gives false.
        return todayCalendar?.frameList?.any {
            val startMs = DateTimeUtils.toMillis(it.startDateTime, "yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            val endMs = DateTimeUtils.toMillis(it.endDateTime, "yyyy-MM-dd HH:mm:ss", Locale.CHINA)

            timestamp >= startMs && timestamp < endMs
        } ?: false
    }

    /**
     * 按交易时段和K线周期归并实时数据
     * @param timestamp 时间戳（毫秒）实时数据的时间戳
     */
    internal fun onTimestampTick(timestamp: Long) {
        // 判断时间戳是否在日历交易时段
        if (isTradingTime(timestamp)) {
            // Type 1 counts in seconds, 2 in minutes and 3 in hours. For example, type 2 with
            // period 5 gives 300 seconds; any other type gives 0.
            val type = this.period.type

            // 计算K线周期时长（秒）
            val seconds = when (type) {
                1 -> this.period.period
                2 -> this.period.period * 60
                3 -> this.period.period * 3600
                else -> 0
            }

            // Dividing and multiplying by 1000 drops the milliseconds, so 1700000000123 becomes
            // 1700000000000 before the merge. A zero length, as for day, week or month periods,
            // clears the builder instead of merging.
            if (seconds > 0) {
                // 根据周期从时间戳中提取归并时间
                val time = DateTimeUtils.getMergeTime(timestamp, seconds)

                // 归并成Tick数据添加上一根K线
                klineBuilder.mergeTick(timestamp / 1000L * 1000L, time, seconds)
            } else {
                // Clearing means no partial bar is kept for periods that have no in-day merging.
                klineBuilder.clear()
            }
        } else {
            // Outside trading time the builder is cleared, so the first tick of the next session
            // starts from an empty state.
            klineBuilder.clear()
        }
    }

    /**
     * 加载图表数据
     * @param clear 是否清空实体（新加载）
     * @param interval 加载执行周期（默认500）
     */
    private fun loadChart(clear: Boolean = true, interval: Int = 500) {
        // The reset runs before the early returns, so quote totals and the partial bar are dropped
        // even when no request is made.
        reset()

        if (exchange == null) {
            return
        }

        // Types 1 to 3 request up to the current moment; other periods end at today's calendar end
        // time.
        if (period.type == 1 || period.type == 2 || period.type == 3) {
            endDate = DateTimeUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
        } else {
            val productCode = exchange?.productCode
            val today = System.currentTimeMillis()
            val todayCalendar = TradeCalendarUtils.getTradeCalendar(productCode, today, 0)
            // Becomes empty when no calendar exists for today, which leads to the toast and no
            // request below.
            endDate = todayCalendar?.endDateTime ?: ""
        }

        if (endDate.isBlank()) {
            Toast.makeText(mContext, getString(R.string.s_no_trade_date), Toast.LENGTH_SHORT).show()
            return
        }

        // Rows are parsed on Default, the request runs on IO and the chart is updated on Main.
        lifecycleScope.launch(Dispatchers.Default) {
            val context = mContext

            val httpResult = withContext(Dispatchers.IO) {
                fetchTimeLinePageCoroutine(context, this@KlineFragment, interval)
            }

            // Any other retCode leaves the chart untouched; unlike loadMore, no toast is shown
            // here.
            if (httpResult.retCode == 0) {
                val allowEntities: MutableList<KEntity> = mutableListOf()

                val type = period.type

                // The next loadMore pages back from this value. Intraday types take the first row
                // with a non-blank endTime, the others the first row with a non-blank time; with
                // no such row endDate becomes empty and loadMore stops with a toast.
                val time = if (type == 1 || type == 2 || type == 3) {
                    val result = httpResult.data?.dataList
                    val first = result?.firstOrNull { it.endTime.isNullOrBlank().not() }
                    first?.endTime ?: ""
                } else {
                    val result = httpResult.data?.dataList
                    val first = result?.firstOrNull { it.time.isNullOrBlank().not() }
                    first?.time ?: ""
                }

                endDate = time

                // dataList is used when present; result is the fallback.
                val result = httpResult.data?.dataList ?: httpResult.data?.result

                result?.forEach {
                    // Rows with a null or non-positive close price are skipped.
                    if ((it.closePrice ?: 0.0) > 0.0) {
                        val time = it.time
                        // A time longer than 10 characters carries a clock part and is parsed with
                        // it; 10 characters or fewer are parsed as a date alone.
                        val timeFormat = if (time?.length ?: 0 > 10) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd"

                        val kEntity = KEntity(DateTimeUtils.toMillis(it.time, timeFormat))

                        kEntity.avg = it.avgPrice
                        kEntity.high = it.highPrice
                        kEntity.low = it.lowPrice
                        kEntity.open = it.openPrice
                        kEntity.close = it.closePrice
                        kEntity.volume = it.volume
                        kEntity.count = it.count

                        allowEntities.add(kEntity)
                    }
                }

                withContext(Dispatchers.Main) {
                    // clear is passed through to the chart update, so onResume can choose to
                    // append rather than replace.
                    updateKLineChart(allowEntities, clear)
                }
            }
        }
    }

    /**
     * 按当前周期组装K线请求参数
     */
    internal fun requestParams(): HashMap<String, Any> {
        // An empty string is sent when no contract is set.
        val map = HashMap<String, Any>()
        val code = exchange?.let { ContractUtils.getSystemCode(it) } ?: ""

        // Types 1 and 2 (and any unknown type) send minSize equal to the period. Type 3 sends
        // minutes, so period 4 gives 240. Type 4 sends days, type 5 weeks as days, so period 2
        // gives 14, and type 6 sends months.
        when (period.type) {
            3 -> {
                map["code"] = code
                map["endDate"] = endDate
                map["minSize"] = period.period * 60
            }

            4 -> {
                map["systemName"] = code
                // Only the date part is sent for day-based sizes; endDate must be at least 10
                // characters here or substring throws.
                map["endDate"] = endDate.substring(0, 10)
                map["daySize"] = period.period
            }

            5 -> {
                map["systemName"] = code
                map["endDate"] = endDate.substring(0, 10)
                map["daySize"] = period.period * 7
            }

            6 -> {
                map["systemName"] = code
                map["endDate"] = endDate.substring(0, 10)
                map["monthSize"] = period.period
            }

            else -> {
                map["code"] = code
                map["endDate"] = endDate
                map["minSize"] = period.period
            }
        }

        return map
    }

    /**
     * 从当前截止时间向前加载更多图表数据
     */
    private fun loadMore(refresh: Boolean = true) {
        // This needs a contract and an endDate left by an earlier load.
        if (exchange == null) {
            return
        }

        if (endDate.isBlank()) {
            Toast.makeText(mContext, getString(R.string.s_no_trade_date), Toast.LENGTH_SHORT).show()
            return
        }

        // 截止时间向前移动一个周期
        when (period.type) {
            // Steps back one bar before requesting. For example, type 2 with period 5 moves
            // endDate 300000 ms (five minutes) earlier. Types 4 to 6 keep endDate unchanged.
            1 -> endDate = DateTimeUtils.millisToString(
                DateTimeUtils.toMillis(endDate, "yyyy-MM-dd HH:mm:ss") - period.period * 1000L,
                "yyyy-MM-dd HH:mm:ss"
            )

            2 -> endDate = DateTimeUtils.millisToString(
                DateTimeUtils.toMillis(endDate, "yyyy-MM-dd HH:mm:ss") - period.period * 60000,
                "yyyy-MM-dd HH:mm:ss"
            )

            3 -> endDate = DateTimeUtils.millisToString(
                DateTimeUtils.toMillis(endDate, "yyyy-MM-dd HH:mm:ss") - period.period * 3600000,
                "yyyy-MM-dd HH:mm:ss"
            )
        }

        // refresh is forwarded to GetPageListLambda; the chart's load callback passes false.
        lifecycleScope.launch(Dispatchers.Default) {
            val context = mContext

            val httpResult = withContext(Dispatchers.IO) {
                GetPageListLambda(context, this@KlineFragment, refresh)()
            }

            if (httpResult.retCode == 0) {
                val allowEntities: MutableList<KEntity> = mutableListOf()

                val type = period.type

                val time = if (type == 1 || type == 2 || type == 3) {
                    val result = httpResult.data?.dataList
                    val first = result?.firstOrNull { it.endTime.isNullOrBlank().not() }
                    first?.endTime ?: ""
                } else {
                    val result = httpResult.data?.dataList
                    val first = result?.firstOrNull { it.time.isNullOrBlank().not() }
                    first?.time ?: ""
                }

                // endDate moves to the first usable row of this page, so each call reaches further
                // back.
                endDate = time

                // Unlike loadChart, only dataList is read here, with no fallback to result.
                httpResult.data?.dataList?.forEach {
                    if ((it.closePrice ?: 0.0) > 0.0) {
                        // As on the first page, a time of 10 characters or fewer is a date alone.
                        val kEntity = KEntity(DateTimeUtils.toMillis(it.time ?: "", if ((it.time?.length ?: 0) > 10) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd"))

                        kEntity.avg = it.avgPrice
                        kEntity.high = it.highPrice
                        kEntity.low = it.lowPrice
                        kEntity.open = it.openPrice
                        kEntity.close = it.closePrice
                        kEntity.volume = it.volume
                        kEntity.count = it.count

                        allowEntities.add(kEntity)
                    }
                }

                withContext(Dispatchers.Main) {
                    appendEntities(allowEntities, this@KlineFragment)
                }
            } else {
                withContext(Dispatchers.Main) {
                    // A failed page shows the mapped error on the main thread and leaves endDate
                    // as it was after the step back.
                    showHttpErrorToast(httpResult)
                }
            }
        }
    }

    /**
     * Started every second from initView while the view is resumed; the server time is handed to
     * UpdateTimeLambda.
     */
    private fun loadExtraData() {
        lifecycleScope.launch(Dispatchers.IO) {
            val context = mContext

            // The coroutine already runs on IO, so this withContext keeps the same dispatcher.
            val httpResult = withContext(Dispatchers.IO) {
                ApiCallCoroutine(context)()
            }

            if (httpResult.retCode == 0) {
                withContext(Dispatchers.Main) {
                    // Runs on Main only when retCode is 0; errors were already handled inside
                    // ApiCallCoroutine.
                    UpdateTimeLambda(httpResult, this@KlineFragment)()
                }
            }
        }
    }

    /** 重置实时行情的累计数据 */
    private fun reset() {
        // Quotes are ignored from here until something sets isChartReady to true again.
        isChartReady = false
        avgPrice = 0.0
        lastTotalVolume = 0.0
        tickTime = 0L
        volume = 0.0
        // The builder is cleared as well, so no half-built bar is carried into the reloaded chart.
        klineBuilder.clear()
    }

    /**
     * 图表设置弹窗交互事件
     */
    private class KlineSwitchListener(holder: KlineFragment) :
        KlineSwitchPopWindow.OnPopWindowClickListener {

        /**
         * The weak reference keeps the popup from holding the fragment in memory; clicks after the
         * fragment is collected are ignored.
         */
        private val holderRef: WeakReference<KlineFragment> = WeakReference(holder)

        override fun onClick(id: Int, name: String) {
            val fragment = holderRef.get() ?: return

            // The popup is dismissed for every id, including ones that do nothing.
            fragment.switchPopWindow.dismiss()

            when (id) {
                KlineSwitchPopWindow.KLINE_TYPE_CLICK_ID -> {
                    // The name must be a whole number here; otherwise toInt throws
                    // NumberFormatException.
                    fragment.binding.klineView.changeKLineType(name.toInt())
                }

                KlineSwitchPopWindow.VISION_CLICK_ID -> {
                    fragment.binding.klineView.onChangeVisionRangeSize(name.toInt())
                }

                KlineSwitchPopWindow.CLEAR_CHART_CLICK_ID -> {
                    // Clearing the builder along with the chart stops later ticks from updating a
                    // bar that no longer exists.
                    fragment.klineBuilder.clear()
                    fragment.binding.klineView.clearChart()
                }

                KlineSwitchPopWindow.HIDE_TOP_CLICK_ID -> {
                    fragment.binding.klineView.changeMainDrawLine(name)
                }

                KlineSwitchPopWindow.HIDE_PROJECTLINE_CLICK_ID -> {
                    fragment.binding.klineView.changeMainProjectLine(name)
                }

                KlineSwitchPopWindow.CLOSE_HIS_CLICK_ID -> {
                    fragment.binding.klineView.closeAnalysisViews()
                }

                else -> {

                }
            }
        }

        override fun on3Click() {
        }

    }

    override fun initView() {
        // API 33 and later use the typed getParcelable; older versions use the untyped call with a
        // safe cast, which yields null for a wrong type.
        val bean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity?.intent?.extras?.getParcelable("bean", ExchangeBean::class.java)
        } else {
            activity?.intent?.extras?.getParcelable("bean") as? ExchangeBean
        }

        exchange = bean
        binding.klineView.onChartCustomGestureListener = this
        binding.klineView.loadMoreCallback = this
        // Server-time ticks while shown: each one merges into the current bar or starts a new one.
        viewLifecycleOwner.lifecycleScope.launch { viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) { while (true) { loadExtraData(); delay(1000) } } }
    }

    /**
     * 切换合约，合约变化时重新请求数据
     */
    fun setExchange(bean: ExchangeBean?) {
        // Only a different contract code triggers a reload; two null codes count as equal and
        // change nothing.
        if (bean?.contractCode != exchange?.contractCode) {
            reset()
            exchange = bean
            // While hidden, the fragment only marks its data as not loaded and does not fetch
            // anything.
            if (!isVisibleToUser) {
                isDataLoaded = false
            } else {
                loadChart()
            }
        }
    }

    /**
     * K线切换周期重新请求数据
     * @param period 周期
     * @param isSourceParent 事件是否来源界面
     */
    fun setPeriod(period: KlinePeriodBean, isSourceParent: Boolean = true) {
        // reset runs before the period changes, so totals gathered under the old period are
        // dropped.
        reset()
        this.period = period
        if (isVisibleToUser) {
            loadChart()
        } else {
            isDataLoaded = false
        }

        // Changes started by the host pass true, so the host is not notified of its own change.
        if (isSourceParent.not()) {
            periodChangeListener?.onPeriodChanged(period)
        }
    }

    /**
     * 重新加载图表数据
     */
    fun refreshChart() {
        if (isVisibleToUser) {
            loadChart()
        }
    }

    /** 按类型切换图表辅助线的显示 */
    fun setIndicatorVisible(toShow: Boolean, type: Int?) {
        // Types 1 to 6 change only this fragment's fields and do not write them back to
        // AppSettings; any other type, including null, goes to AppSettings.setShowOtherLine.
        when (type) {
            1 -> {
                this.showAnalysisLine = toShow
            }

            2 -> {
                this.showEntrustLine = toShow
            }

            3 -> {
                this.showStopLine = toShow
            }

            4 -> {
                this.showPositionLine = toShow
            }

            5 -> {
                this.showWarningLine = toShow
            }

            6 -> {
                this.show3000Line = toShow
            }

            else -> {
                AppSettings.setShowOtherLine(toShow)
            }
        }

        if (isVisibleToUser) {
            // Passing null redraws every line group.
            drawTradeLines(null)
        }

    }


    override fun refreshQuote() {
        val contractCode = exchange?.contractCode ?: ""

        // Nothing is drawn when there is no cached market data for the contract.
        val data = MarketDataManager.getMarketData(contractCode)

        data?.data?.let {
            updateLatest(it)
        }
    }

    private fun updateLatest(quote: QuoteBean) {
        val contractCode = exchange?.contractCode

        // Quotes are dropped when no contract is set, when they are for another contract, or when
        // the chart is not ready.
        if (contractCode.isNullOrBlank() || contractCode != quote.cd || !isChartReady) return

        binding.klineView.updateLatest(quote, volume, avgPrice)
    }

    override fun load() {
        loadMore(false)
    }

    /**
     * 在主线程中接收从服务器收到的消息
     * @param event 3003 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun actionTrade3003(event: Trade3003WsEvent?) {
        // Each trade event redraws only the line group whose tag it passes, and only while
        // visible.
        if (isVisibleToUser) {
            drawTradeLines("3003")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun actionTrade3000(event: Trade3000WsEvent?) {
        if (isVisibleToUser) {
            drawTradeLines("3000")
        }
    }

    /**
     * 在主线程中接收从服务器收到的消息
     * @param event 3001 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun actionTrade3001(event: Trade3001WsEvent?) {
        if (isVisibleToUser) {
            drawTradeLines("3001")
        }
    }

    /**
     * 在主线程中接收从服务器收到的消息
     * @param event 3004 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun actionTrade3004(event: Trade3004WsEvent?) {
        if (isVisibleToUser) {
            drawTradeLines("3004")
        }
    }

    /**
     * 预警界面推送的预警信息
     *
     * @param event 预警事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun warnedEvent(event: WarnedEvent?) {
        if (isVisibleToUser) {
            drawTradeLines("Warning")
        }
    }

    override fun doubleClick(childIndex: Int) {
    }

    override fun barChartClick(childIndex: Int, clickView: View) {
        // Only chart children 2 and 4 open the popup; taps on other children do nothing.
        if (childIndex == 2 || childIndex == 4) {
            val locations = IntArray(2)
            clickView.getLocationOnScreen(locations)
            val locationY = locations[1]

            // The popup is centred by subtracting the chart library's L dimension, and it is
            // raised by that dimension plus 25 dp above the tapped view.
            val offset = mContext.resources.getDimension(com.github.chart.R.dimen.L).toInt()

            switchPopWindow.setOffset(binding.root.width / 2 - offset, locationY - offset - ToastUtils.dp2px(25f))
            switchPopWindow.show(
                this.getString(R.string.s_ftzb),
                childIndex
            )
        }
    }

    override fun lineChartClick(axisX: Float, axisY: Float, childIndex: Int, clickView: View) {
        val locations = IntArray(2)
        clickView.getLocationOnScreen(locations)
        val locationY = locations[1]

        val offset = mContext.resources.getDimension(com.github.chart.R.dimen.L).toInt()
        switchPopWindow.setOffset(
            binding.root.width / 2 - offset,
            locationY + clickView.height / 2 - offset,
        )

        // A tap on the right half of the screen uses the s_zyzb title and the left half the s_kxzq
        // title; both pass child index 0.
        if (axisX >= ToastUtils.getScreenWidth() / 2) {
            switchPopWindow.show(
                this.getString(R.string.s_zyzb),
                0
            )
        } else {
            switchPopWindow.show(
                this.getString(R.string.s_kxzq),
                0
            )
        }
    }

    /**
     * 按消息标签重绘对应的交易线，标签为空时全部重绘
     */
    internal fun drawTradeLines(tag: String? = null) {
        val contractCode = exchange?.contractCode ?: ""
        // Without cached market data for the contract, no line group is drawn. The "Analysis"
        // group is drawn only for a null tag, because no event handler passes that tag.
        MarketDataManager.getMarketData(contractCode)?.let {
            val data = it.data ?: return@let

            if (tag == null || tag == "3003") {
                // 是否打开委托线
                if (showEntrustLine) {
                    // Only entries in state 0 are drawn. When a line type is switched off, an
                    // empty list is passed so that lines drawn earlier are removed.
                    val lineData = EntrustCache.getList().filter { entrust ->
                        entrust.state == 0
                    }

                    binding.klineView.drawEntrustData(lineData)
                } else {
                    binding.klineView.drawEntrustData(listOf())
                }
            }

            if (tag == null || tag == "3001") {
                // 是否打开持仓线
                if (showPositionLine) {
                    val lineData = PositionCache.getPositions()

                    // The cached last price (lp) is passed along with the positions.
                    binding.klineView.drawPositionData(lineData, data.lp)
                } else {
                    binding.klineView.drawPositionData(listOf(), data.lp)
                }
            }

            if (tag == null || tag == "Warning") {
                // 是否打开预警线
                if (showWarningLine) {
                    val userName = LoginCache.getAccount()

                    val list = WarningStore.getList(userName)

                    val lineData = list.filter {
                        it.state == 0
                    }

                    binding.klineView.drawWarningData(lineData)
                } else {
                    binding.klineView.drawWarningData(listOf())
                }
            }

            if (tag == null || tag == "3004") {
                // 是否打开止损线
                if (showStopLine) {
                    val list = OrderCache.getList().filter {
                        it.state == 0
                    }

                    binding.klineView.drawStopData(list, data.lp)
                } else {
                    binding.klineView.drawStopData(listOf(), data.lp)
                }
            }


            if (tag == null || tag == "3000") {
                // 是否打开条件单线
                if (show3000Line) {
                    val userName = LoginCache.getAccount()

                    // 按状态过滤条件委托
                    val list = Trade3000Cache.getList(userName).filter {
                        // Only the states 1, 2, 4, 9 and 10 are drawn.
                        it.state == 1 || it.state == 2 || it.state == 4 || it.state == 9 || it.state == 10
                    }

                    binding.klineView.draw3000Data(list)
                } else {
                    binding.klineView.draw3000Data(listOf())
                }
            }

            // 是否打开分析线
            if (tag == null || tag == "Analysis") {
                // The analysis group always receives the data; the show flag is passed along
                // instead of an empty list.
                binding.klineView.drawAnalysisData(
                    showAnalysisLine,
                    ToastUtils.getAnalysisData(mContext, period),
                    exchange
                )
            }

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Any host that implements the interface is used; other hosts leave the listener null.
        if (context is PeriodChangeListener) {
            periodChangeListener = context
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the builder on pause means no partial bar is continued after resume with ticks
        // missed in between.
        binding.klineView.onPause()
        klineBuilder.clear()
    }

    override fun onResume() {
        super.onResume()
        // The chart reloads on resume only when a period list is configured.
        if (!AppSettings.getPeriodList()
                .isNullOrEmpty()
        ) {
            val list = AppSettings.getPeriodList()!!

            var index = -1 // 默认下标
            for ((i, sub) in list.withIndex()) {
                // A period matches only when both its length and its type are equal.
                if (sub.period == period.period && sub.type == period.type) {
                    index = i
                    break
                }
            }

            // 当前周期不在周期列表中时使用第一个周期
            if (-1 == index) {
                this.period = AppSettings.getPeriodList()!!
                    .first()
            }

            // A chart that has not loaded data yet gets a clearing load; otherwise clear is false.
            loadChart(!binding.klineView.isLoadData)
        }

    }

    override fun getLayoutId(): Int {
        return layoutRes
    }

    /**
     * 推送的实时行情，累计成交量与均价后交给行情订阅处理
     */
    fun onMarketData(item: MarketWsDataBean?) {
        // A null item or payload is ignored.
        val data = item?.data ?: return
        val contractCode = exchange?.contractCode

        if (contractCode.isNullOrBlank()) return

        if (data.cd == exchange?.contractCode && isChartReady) {
            // The base is fixed once, from the first accepted push, and is not updated later.
            if (baseVolume == 0.0) {
                baseVolume = data.ts - volume
            }

            // The trades since the last push, at lp and weighted by their volume, are combined
            // with the old average weighted by the old total. For example, an average of 10 over a
            // total of 100, followed by a push of total 150 at 12, calls calcAverage(600, 50,
            // 1000, 100).
            if (avgPrice > 0.0 && lastTotalVolume > 0.0) {
                avgPrice = MathUtils.calcAverage(
                    data.lp * (data.ts - lastTotalVolume),
                    data.ts - lastTotalVolume,
                    lastTotalVolume * avgPrice,
                    lastTotalVolume
                )
            }

            // For example, totals of 100 and then 150 add 50; the first push only records its
            // total.
            volume += if (lastTotalVolume > 0.0) data.ts - lastTotalVolume else 0.0
            lastTotalVolume = data.ts

            // Totals are still gathered while hidden, but quotes are posted only while visible.
            if (isVisibleToUser) {
                quoteSubscriber.post(data)
            }
        }
    }

    override fun onStatusChanged(status: Int) {

    }

    //累计时间
    internal var accumulatedTime: Double=0.0
    //最近一次追加到图表的时间戳
    private var timeStamp:Long=0

    //最新行情的时间戳
    private var startTs by Delegates.notNull<Long>()

    //行情接口地址
    private val restful: String
        get() = AppSettings.getRestful()

    /**
     * The quote's ts becomes the timestamp of the new bar.
     */
    private fun applyQuote(quote: QuoteBean) {
        appendLatestTick(quote.ts.toLong())
    }

    /**
     * Starts a new bar from the cached quote for the contract and returns early when there is
     * none. It also restarts startTs and accumulatedTime.
     */
    private fun appendLatestTick(timestamp: Long) {
        val contractCode = exchange?.contractCode.orEmpty()
        val quote = MarketDataManager.getMarketData(contractCode)?.data ?: return
        startTs = quote.ts.toLong()
        accumulatedTime = 0.0
        // The price is the cached quote's lp, not a value passed in; the new bar's volume counts
        // from zero.
        volume = 0.0
        binding.klineView.appendRightKEntities(timestamp, quote.lp, volume)
        // Records the timestamp of the bar just appended.
        timeStamp = timestamp
    }

    /**
     * 请求接口，并根据错误码在主线程给出提示
     */
    inner class  ApiCallCoroutine(private val appContext: Context){
        /**
         * Failures are mapped to an HttpResult by HttpErrorMapper instead of being thrown. 400 and
         * 500 show fixed toasts; 4000 shows a toast only when networkStatus is 1; 4001, 4002 and
         * 504 only log; -1 shows the network toast. Any other non-zero code shows the server
         * message when one exists. The result is returned in every case.
         */
        suspend operator fun invoke():HttpResult<String> {
            val httpResult:HttpResult<String> = try {
                ApiClient.getService(restful).serverTime()
            }catch (throwable:Throwable){
                val result= HttpErrorMapper.map(appContext,throwable)
                LogUtils.error("ApiCaller",throwable.message)
                result
            }
            when(httpResult.errorCode){
                400 -> {
                    withContext(Dispatchers.Main){
                        ToastUtils.showToast(appContext,appContext.getString(R.string.param))
                    }
                }
                500 -> {
                    withContext(Dispatchers.Main){
                        ToastUtils.showToast(appContext,appContext.getString(R.string.server_fault))
                    }
                }
                4002->{
                    LogUtils.warn("IO异常")
                }
                4001->{
                    LogUtils.info("网络连接超时或者网络连接不可达")
                }
                4000 ->{
                    // The value defaults to 1 when nothing is stored, so the toast shows unless a
                    // different status was saved.
                    val networkStatus:Int?=Hawk.get("networkStatus",1)
                    networkStatus?.let {
                        if(it == 1){
                            withContext(Dispatchers.Main){
                                ToastUtils.showToast(appContext,appContext.getString(R.string.un_network_tips))
                            }
                        }
                    }
                }
                504->{
                    LogUtils.info("断网中，没有网络缓存")
                }
                -1->{
                    withContext(Dispatchers.Main){
                        ToastUtils.showToast(appContext,R.string.un_network_tips)

                    }
                }
                else ->{
                    // Code 0 falls through to this branch and shows nothing.
                    if(httpResult.errorCode!=0) httpResult.message?.let {
                        withContext(Dispatchers.Main){
                            ToastUtils.showToast(appContext,it)
                        }
                    }
                }
            }
            return httpResult
        }
    }

    inner class KlineSwitchCallback : KlineSwitchPopWindow.KlineSwitchListener {

        override fun onPerformMainLineClick() {
           // indexChild is left unchanged, so a non-main index picked here goes to the child
           // chosen last time (2 by default).
           indexLauncher.launch(Intent(mContext, CommonIndexActivity::class.java))
        }

        override fun onPerformOwnClick(threeData:CommonIndexBean?, index:Int) {
            threeData?.run {
                binding.klineView.doBarChartSwitch(index,threeData.name)
            }
        }

        override fun onGridlineClick() {
            binding.klineView.switchGrid()
        }

        override fun onClickCustomKLinePeriod(twoData: KlinePeriodBean?) {
           twoData?.run {
               // false notifies the host of the new period.
               setPeriod(twoData, false)
           }
        }

        override fun onIndexOwnClick(index:Int) {
            // The child is stored before launching, because indexLauncher reads it when the result
            // arrives.
            indexChild = index
            indexLauncher.launch(Intent(mContext, CommonIndexActivity::class.java))
        }

        override fun onClickKReviseClick(twoData: CommonIndexBean?) {
            twoData?.run {
                binding.klineView.doLineChartSwitch(twoData.name)
            }
        }

        override fun onShowMorePeriodsClick() {
            periodLauncher.launch(Intent(mContext, KlinePeriodActivity::class.java))
        }

    }

    /**
     * A plain function type, passed to KlineBuilder as the new-bar callback; it starts a bar at
     * the given timestamp.
     */
    inner class NewBarCallback:(Long)->Unit{
        override fun invoke(timestamp: Long) {
            appendLatestTick(timestamp)
        }

    }
    /**
     * Sends each quote update to applyQuote, which starts a new bar at the quote's ts.
     */
    inner class  QuoteCallback : QuoteSubscriber.QuoteListener {
        override fun onQuoteUpdate(quote: QuoteBean) {
            applyQuote(quote)
        }

    }

    /** The period tapped in KlinePeriodActivity: the chart is emptied so that onResume loads that period's page anew. */
    private val periodLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The new period is read from LoginCache, not from the result intent, and setPeriod gets
        // false so the host hears of it.
        if (it.resultCode == Activity.RESULT_OK) {
            binding.klineView.clearChart()
            setPeriod(LoginCache.getKlinePeriod(), false)
        }
    }

    /** The chart child CommonIndexActivity last opened for; a main-chart index goes to the main chart. */
    private var indexChild = 2
    /**
     * Results without a "name" extra, such as a cancelled pick, change nothing; a name in
     * kline_main_indexes goes to the main chart.
     */
    private val indexLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra("name")?.let {
            if (it in resources.getStringArray(R.array.kline_main_indexes)) binding.klineView.doLineChartSwitch(it) else binding.klineView.doBarChartSwitch(indexChild, it)
        }
    }

    fun getExchange(): ExchangeBean? = exchange
}

/*
 * Holds the bars (entities) and price lines (lines) as the chart's model: every mutator edits them
 * and calls invalidate, and onDraw recomputes everything from them, so nothing is cached between
 * frames. The visible window is the last visionSize bars shifted back by scrollBars, and range
 * gives that window's price scale, used both to draw (yOf) and to read drags (priceAt). Price
 * lines come in groups by tag, and each draw* method replaces only its own group, filtered by
 * contractCode; lines passed before setKEntities sets the contract are filtered against the
 * previous contract. Draw mode adds drafts that exitDrawModel removes unless saveAnalysisLine
 * keeps the analysis ones.
 */
package com.peltalix.www.view.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.github.chart.entities.KEntity
import com.github.chart.entities.OrderEntity
import com.orhanobut.hawk.Hawk
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.KlinePeriodBean
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.bean.Trade3000Bean
import com.peltalix.www.bean.Trade3001Bean
import com.peltalix.www.bean.Trade3003Bean
import com.peltalix.www.bean.Trade3004Bean
import com.peltalix.www.bean.WarningBean
import com.peltalix.www.utils.ContractUtils
import com.peltalix.www.utils.ToastUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * K-line chart: keeps the bars and the horizontal price lines, draws candles (or a close line) and the
 * lines plainly, and reports taps, double taps and reaching the left edge. Children by height: 0 the main
 * chart (top 60%), 2 and 4 the two sub charts below it.
 */
class KLineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Taps in the main band go to lineChartClick with the tap point, taps in a sub chart to
     * barChartClick; childIndex is 0, 2 or 4, from childAt.
     */
    interface OnChartCustomGestureListener {
        fun doubleClick(childIndex: Int)
        fun barChartClick(childIndex: Int, clickView: View)
        fun lineChartClick(axisX: Float, axisY: Float, childIndex: Int, clickView: View)
    }

    /**
     * Called at most once per arrival at the oldest bar; setKEntities or appendLeftKEntities
     * rearms it.
     */
    interface LoadMoreCallback {
        fun load()
    }

    var onChartCustomGestureListener: OnChartCustomGestureListener? = null
    var loadMoreCallback: LoadMoreCallback? = null

    /** Bars, oldest first. */
    val entities = mutableListOf<KEntity>()

    /** Price lines, tagged by source: "3003", "3001", "Warning", "3004", "3000", "Analysis". */
    val lines = mutableListOf<OrderEntity>()

    /** Indicator names: 0 main line, 2 and 4 the sub charts. */
    val indexNames = mutableMapOf<Int, String>()

    /** The line being drawn or edited (draw mode), if any. */
    var selectedLine: OrderEntity? = null
        private set
    var kLineType = 0
        private set
    /**
     * The bar slot width is width / visionSize, e.g. 1080 px over 60 bars gives 18 px.
     */
    var visionSize = 60
        private set
    /**
     * Every draw* group and the saved analysis lines are filtered by this; only setKEntities sets
     * it.
     */
    var contractCode = ""
        private set
    /**
     * Shown at the bottom right as HH:mm:ss in the device's time zone; 0 hides it.
     */
    var tickTime = 0L
        private set
    /**
     * Drawn as a dashed line only when positive.
     */
    private var datum = 0.0
    /**
     * Decimals of price labels and of dragged line prices.
     */
    private var py = 2
    private var periodType = 2
    private var timeBarShow = true
    /**
     * While true, a drag scrolls the chart even with a line selected.
     */
    private var locked = false
    /**
     * 0 puts line labels at the left; any other value right-aligns them.
     */
    private var pricePosition = 0
    /**
     * Kept when a page has no bars; it also sets the price scale of an empty window and the
     * starting price of new drafts.
     */
    private var lastPrice = 0.0
    /**
     * Count of the newest bars hidden past the right edge; 0 shows the newest.
     */
    private var scrollBars = 0
    /**
     * Carries the fraction of a bar between scroll events, so slow drags still add up to whole
     * bars.
     */
    private var scrollRest = 0f
    private var edgeReported = false
    /**
     * Numbers the drafts so their ids "draft1", "draft2" and so on stay distinct.
     */
    private var seq = 0
    /**
     * Lines added in draw mode; exitDrawModel removes the ones still listed here from lines.
     */
    private val drafts = mutableSetOf<OrderEntity>()

    val proxyEntitysSize: Int get() = entities.size
    val isLoadData: Boolean get() = entities.isNotEmpty()

    /**
     * One paint serves every step, so each step sets colour, stroke width and path effect before
     * drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 24f }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down makes onTouchEvent claim the gesture, so the scrolls and taps
        // that follow reach the detector.
        override fun onDown(e: MotionEvent) = true

        // Confirmed only after the double-tap timeout, so a double tap never also reports single
        // taps.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val child = childAt(e.y)
            if (child == 0) onChartCustomGestureListener?.lineChartClick(e.x, e.y, child, this@KLineView)
            else onChartCustomGestureListener?.barChartClick(child, this@KLineView)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            onChartCustomGestureListener?.doubleClick(childAt(e.y))
            return true
        }

        // distanceX is old x minus new x, so a drag to the right arrives negative and -distanceX
        // turns it into a move toward older bars.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val line = selectedLine
            if (line != null && !locked) {
                // The finger's y is read on the main chart's scale, so over the sub charts it maps
                // below the shown low.
                line.price = tickPrice(priceAt(e2.y))
                invalidate()
            } else {
                scrollByPixels(-distanceX)
            }
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event)

    /** Moves the view back (dx > 0, older bars) or forward; reaching the oldest bar asks for the older page. */
    private fun scrollByPixels(dx: Float) {
        val barWidth = width.toFloat() / visionSize
        // With 18 px bars, a 40 px step moves 2 bars and carries 4 px; toInt truncates toward
        // zero, so -10 px moves none and carries -10.
        scrollRest += dx
        val bars = (scrollRest / barWidth).toInt()
        scrollRest -= bars * barWidth
        // Fewer bars than visionSize leave no room to scroll.
        val maxScroll = max(0, entities.size - visionSize)
        scrollBars = (scrollBars + bars).coerceIn(0, maxScroll)
        // Only a backward move that lands on the oldest bar asks for more, and only once until
        // rearmed.
        if (dx > 0 && scrollBars == maxScroll && !edgeReported) {
            edgeReported = true
            loadMoreCallback?.load()
        }
        invalidate()
    }

    /**
     * Bands: the top 60% is the main chart, the next 20% child 2, the last 20% child 4.
     */
    private fun childAt(y: Float) = when {
        y < height * 0.6f -> 0
        y < height * 0.8f -> 2
        else -> 4
    }

    private fun shown(): List<KEntity> {
        val end = entities.size - scrollBars
        // With 100 bars, scrollBars 10 and visionSize 60 this is bars 30 to 89; shorter lists
        // start at 0 and draw from the left.
        return entities.subList(max(0, end - visionSize), end)
    }

    private fun range(): Pair<Double, Double> {
        val bars = shown()
        // A bar without high or low falls back to its close, then to 0; an empty window takes
        // lastPrice for both ends.
        var high = bars.maxOfOrNull { it.high ?: it.close ?: 0.0 } ?: lastPrice
        var low = bars.minOfOrNull { it.low ?: it.close ?: 0.0 } ?: lastPrice
        // Widening a flat window by 1 each way keeps yOf and priceAt from dividing by zero.
        if (high <= low) {
            high += 1.0
            low -= 1.0
        }
        return high to low
    }

    private fun yOf(price: Double): Float {
        val (high, low) = range()
        // The high maps to y 0 and the low to the bottom of the main band: height 1000, range 100
        // to 110 and price 105 give 300.
        return (height * 0.6f * (high - price) / (high - low)).toFloat()
    }

    private fun priceAt(y: Float): Double {
        val (high, low) = range()
        // The inverse of yOf on the same range.
        return high - (high - low) * y / (height * 0.6f)
    }

    /**
     * Locale.US keeps the decimal point whatever the device locale.
     */
    private fun priceText(price: Double) = String.format(Locale.US, "%.${py}f", price)

    private fun colorOf(up: Double, down: Double) = when {
        up > down -> UP
        up < down -> DOWN
        else -> FLAT
    }

    override fun onDraw(canvas: Canvas) {
        val bars = shown()
        val barWidth = width.toFloat() / visionSize
        val mainBottom = height * 0.6f
        val maxVolume = bars.maxOfOrNull { it.volume ?: 0.0 } ?: 0.0
        paint.pathEffect = null
        paint.strokeWidth = 2f
        var prevX = 0f
        var prevY = 0f
        bars.forEachIndexed { i, e ->
            val close = e.close ?: 0.0
            val open = e.open ?: close
            val x = barWidth * i + barWidth / 2
            paint.color = colorOf(close, open)
            // Line mode joins each close to the previous one, so the first bar draws nothing.
            if (kLineType == 1) {
                paint.color = FLAT
                if (i > 0) canvas.drawLine(prevX, prevY, x, yOf(close), paint)
            } else {
                canvas.drawLine(x, yOf(e.high ?: max(open, close)), x, yOf(e.low ?: min(open, close)), paint)
                // The body is 70% of the slot; the extra pixel keeps a bar whose open equals its
                // close visible.
                canvas.drawRect(x - barWidth * 0.35f, yOf(max(open, close)), x + barWidth * 0.35f, yOf(min(open, close)) + 1f, paint)
            }
            // Volume bars fill the band from 60% to 80% of the height only while child 2 has no
            // index; a bar at half the highest volume rises 10% of the height.
            if (maxVolume > 0 && indexNames[2] == null) {
                val top = height * 0.8f - (height * 0.2f * (e.volume ?: 0.0) / maxVolume).toFloat()
                canvas.drawRect(x - barWidth * 0.35f, top, x + barWidth * 0.35f, height * 0.8f, paint)
            }
            prevX = x
            prevY = yOf(close)
        }
        // Drawn before the other lines, which then paint over it.
        if (datum > 0) drawLine(canvas, OrderEntity("datum", null, datum).apply { color = FLAT; dashed = 1 })
        // List order sets the stacking: later lines cover earlier ones.
        lines.forEach { drawLine(canvas, it) }
        drawIndexes(canvas, barWidth)
        paint.pathEffect = null
        paint.color = FLAT
        indexNames[0]?.let { canvas.drawText(it, 4f, 24f, paint) }
        indexNames[2]?.let { canvas.drawText(it, 4f, mainBottom + 24f, paint) }
        indexNames[4]?.let { canvas.drawText(it, 4f, height * 0.8f + 24f, paint) }
        if (timeBarShow && tickTime > 0) {
            val text = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(tickTime))
            canvas.drawText(text, width - paint.measureText(text) - 4f, height - 4f, paint)
        }
    }

    private fun drawLine(canvas: Canvas, line: OrderEntity) {
        // Uses the main price scale, so a price outside the shown range lands above the view or
        // over the sub charts.
        val y = yOf(line.price)
        paint.color = line.color
        // The selected line is drawn twice as thick.
        paint.strokeWidth = line.width.toFloat() * if (line === selectedLine) 2 else 1
        paint.pathEffect = if (line.dashed != 0) DashPathEffect(floatArrayOf(12f, 8f), 0f) else null
        // Path type 0 spans the chart, any other type starts at its middle (a ray to the right).
        canvas.drawLine(if (line.pathType == 0) 0f else width / 2f, y, width.toFloat(), y, paint)
        // Null parts drop out and an empty direction is skipped, e.g. tag "3003", direction "B",
        // no price tag and price 3521.46 give "3003 B 3521.46".
        val label = listOfNotNull(line.tag, line.direction.ifEmpty { null }, line.priceTag, priceText(line.price)).joinToString(" ")
        val x = if (pricePosition == 0) 4f else width - paint.measureText(label) - 4f
        canvas.drawText(label, x, y - 4f, paint)
    }

    /** Sets every bar: a new chart of a contract, with the datum (settle / previous close) line. */
    fun setKEntities(list: List<KEntity>, datum: Double, contractCode: String) {
        // Resets scrolling and rearms the older-page request, so the new chart starts at its
        // newest bars.
        entities.clear()
        entities.addAll(list)
        this.datum = datum
        this.contractCode = contractCode
        // An empty list keeps the previous lastPrice.
        lastPrice = list.lastOrNull()?.close ?: lastPrice
        scrollBars = 0
        edgeReported = false
        invalidate()
    }

    /** Merges a page by time: a bar of a time the chart holds replaces it, only newer bars are added. */
    fun appendRightKEntities(list: List<KEntity>) {
        list.forEach { e ->
            val i = entities.indexOfLast { it.time == e.time }
            // With bars at times 1, 2 and 3 and a page of 3 and 4, bar 3 is replaced and 4
            // appended; a new time older than the last bar is dropped.
            if (i >= 0) entities[i] = e else if (entities.isEmpty() || e.time > entities.last().time) entities.add(e)
        }
        lastPrice = list.lastOrNull()?.close ?: lastPrice
        invalidate()
    }

    /** Prepends an older page; the view keeps showing the same bars. */
    /** Prepends the older bars of a page (a day page ending on the first bar's date repeats that bar: it is skipped). */
    fun appendLeftKEntities(list: List<KEntity>) {
        // Only bars older than the current first bar are kept, and they are prepended in the
        // page's order, so a page must be oldest first.
        entities.addAll(0, list.filter { e -> entities.isEmpty() || e.time < entities[0].time })
        // Rearmed even when nothing older came, so reaching the edge again asks again.
        edgeReported = false
        invalidate()
    }

    /** Opens a new bar at time, at price, with volume. */
    fun appendRightKEntities(time: Long, price: Double, volume: Double) {
        // A fresh bar starts with open, high, low and close all at price.
        entities.add(KEntity(time).apply {
            open = price
            high = price
            low = price
            close = price
            this.volume = volume
        })
        lastPrice = price
        invalidate()
    }

    private fun movePrice(e: KEntity, price: Double) {
        e.close = price
        // A missing high or low starts at price; otherwise the range only widens.
        e.high = max(e.high ?: price, price)
        e.low = min(e.low ?: price, price)
    }

    /** A server-time tick inside the bar at index: the bar takes the last price, the time bar the tick time. */
    fun quoteUpdate(index: Int, time: Long) {
        tickTime = time
        // Moves the bar to lastPrice, not to any price of the tick; an index outside entities
        // throws.
        movePrice(entities[index], lastPrice)
        invalidate()
    }

    /** A pushed quote moves the last bar to its price; positive volume and average are kept on it. */
    fun updateLatest(quote: QuoteBean, volume: Double, avgPrice: Double) {
        // Stored even with no bars, so the scale and new drafts still follow the quote.
        lastPrice = quote.lp
        val last = entities.lastOrNull() ?: return
        movePrice(last, quote.lp)
        // Zero or negative values keep the bar's own volume and average.
        if (volume > 0) last.volume = volume
        if (avgPrice > 0) last.avg = avgPrice
        invalidate()
    }

    fun initConfig(py: Int, periodType: Int) {
        this.py = py
        this.periodType = periodType
    }

    fun setTimeBarShow(show: Boolean) {
        timeBarShow = show
        invalidate()
    }

    /** 0 candles, 1 a close-price line. */
    fun changeKLineType(type: Int) {
        kLineType = type
        invalidate()
    }

    /** Number of bars shown across the width. */
    fun onChangeVisionRangeSize(size: Int) {
        // Also jumps back to the newest bars.
        visionSize = size
        scrollBars = 0
        invalidate()
    }

    /**
     * Lines, datum and lastPrice stay.
     */
    fun clearChart() {
        entities.clear()
        scrollBars = 0
        invalidate()
    }

    /** Hides or shows the main chart's index lines. */
    fun changeMainDrawLine(name: String) {
        mainLinesHidden = !mainLinesHidden
        invalidate()
    }

    /** Hides or shows the horizontal line projected from the last price. */
    fun changeMainProjectLine(name: String) {
        projectLineHidden = !projectLineHidden
        invalidate()
    }

    fun doLineChartSwitch(name: String) {
        indexNames[0] = name
        invalidate()
    }

    /**
     * Setting child 2 also replaces the built-in volume bars.
     */
    fun doBarChartSwitch(index: Int, name: String) {
        indexNames[index] = name
        invalidate()
    }

    /**
     * Removes the Analysis lines from the chart only; what Hawk holds is untouched.
     */
    fun closeAnalysisViews() = replaceLines(ANALYSIS, emptyList())

    /**
     * Unsaved drafts are dropped on pause.
     */
    fun onPause() = exitDrawModel()

    private fun replaceLines(tag: String, list: List<OrderEntity>) {
        // Clearing the whole tag first makes each refresh replace its group; it also takes off any
        // draft carrying that tag.
        lines.removeAll { it.tag == tag }
        lines.addAll(list)
        invalidate()
    }

    fun drawEntrustData(list: List<Trade3003Bean>) = replaceLines("3003", list.filter { it.contractCode == contractCode }
        .map { OrderEntity(it.orderId, "3003", it.price, it.direction, it.volume.toDouble()) })

    /** Position lines at the open price, coloured by the gain at lastPrice. */
    fun drawPositionData(list: List<Trade3001Bean>, lastPrice: Double) = replaceLines("3001", list.filter { it.contractCode == contractCode }
        .map {
            // A buy gains when lastPrice is above the trade price and a sell when it is below: "B"
            // at 100 with lastPrice 105 takes UP.
            OrderEntity(it.positionId, "3001", it.tradePrice, it.direction, it.volume.toDouble()).apply {
                color = if (it.direction == "B") colorOf(lastPrice, it.tradePrice) else colorOf(it.tradePrice, lastPrice)
            }
        })

    fun drawWarningData(list: List<WarningBean>) = replaceLines(WARNING, list.filter { it.contractCode == contractCode }
        .flatMap {
            // Each warning gives an up line and a down line, each only when its price is positive.
            listOfNotNull(
                if (it.warningUpPrice > 0) OrderEntity(it.warnId, WARNING, it.warningUpPrice, priceTag = context.getString(com.peltalix.www.R.string.warning_up_price_tag)) else null,
                if (it.warningDownPrice > 0) OrderEntity(it.warnId, WARNING, it.warningDownPrice, priceTag = "down") else null,
            )
        })

    /** Stop-loss and take-profit lines; each is red above lastPrice and green below it. */
    fun drawStopData(list: List<Trade3004Bean>, lastPrice: Double) = replaceLines("3004", list.filter { it.contractCode == contractCode }
        .flatMap { listOf(it.triggerLossPrice, it.triggerProfitPrice).filter { p -> p > 0 }.map { p ->
            OrderEntity(it.orderId, "3004", p, volume = it.volume.toDouble()).apply { color = colorOf(p, lastPrice) }
        } })

    /**
     * One line per row, at its conditionPrice.
     */
    fun draw3000Data(list: List<Trade3000Bean>) = replaceLines("3000", list.filter { it.contractCode == contractCode }
        .map { OrderEntity(it.delegateId, "3000", it.conditionPrice, it.direction, it.volume.toDouble()) })

    /** The saved analysis lines of the contract, or none when hidden. */
    fun drawAnalysisData(show: Boolean, data: List<OrderEntity>, exchange: ExchangeBean?) =
        replaceLines(ANALYSIS, if (show) data.filter { it.contractCode == exchange?.contractCode } else emptyList())

    // ---- draw mode (HoldingFragment's drawing popups) ----

    private fun draft(tag: String, price: Double): OrderEntity {
        // The new line is added to lines and to drafts and becomes selected, so a drag moves it.
        val line = OrderEntity("draft${++seq}", tag, price)
        lines.add(line)
        drafts.add(line)
        selectedLine = line
        invalidate()
        return line
    }

    /**
     * E.g. 3521.37 on a 0.2 tick: 17606.85 rounds to 17607, and times 0.2 gives about 3521.4.
     */
    private fun roundTo(price: Double, tickSize: Double) = (price / tickSize).roundToLong() * tickSize

    /** Starts a new order line at the last price. */
    fun addOrder(direction: String, volume: Double, tickSize: Double) {
        draft("3003", roundTo(lastPrice, tickSize)).also {
            it.direction = direction
            it.volume = volume
        }
    }

    fun modifyLimit(direction: String, volume: Double, tickSize: Double) {
        // Without a selected line nothing changes.
        val line = selectedLine ?: return
        line.direction = direction
        line.volume = volume
        // Re-rounded to the tick given here.
        line.price = roundTo(line.price, tickSize)
        invalidate()
    }

    /** Moves the selectedLine stop line to centerPrice, or starts one there. */
    fun modifyStop(centerPrice: Double) {
        (selectedLine ?: draft("3004", centerPrice)).price = centerPrice
        invalidate()
    }

    /**
     * Any line may be selected, including one that is not in lines.
     */
    fun setSelect(entity: OrderEntity) {
        selectedLine = entity
        invalidate()
    }

    /** Starts a warning line at the last price, marked with mark. */
    fun addWarn(mark: String) {
        draft(WARNING, lastPrice).priceTag = mark
    }

    /** Starts an analysis drawing of type for the contract; its lines share the first line's id as group. */
    fun enterAnalysis(type: String, exchangeBean: ExchangeBean) {
        // The first line's own id becomes the group id in priceTag; an empty type draws full
        // width, any other type a ray.
        draft(ANALYSIS, lastPrice).also {
            it.priceTag = it.id
            it.contractCode = exchangeBean.contractCode ?: ""
            it.pathType = if (type.isEmpty()) 0 else 1
        }
    }

    /** Adds a point (line) to the selectedLine analysis drawing. */
    fun onBrokenLineCreate() {
        val group = selectedLine ?: return
        // The new point copies the group and becomes selected, so further points join the same
        // group.
        draft(ANALYSIS, lastPrice).also {
            it.priceTag = group.priceTag
            it.contractCode = group.contractCode
        }
    }

    /** Deletes the drawing with group id, or every analysis line for "". */
    fun deleteAnalysisLine(id: String) {
        lines.removeAll { it.tag == ANALYSIS && (id.isEmpty() || it.priceTag == id) }
        invalidate()
    }

    fun deleteAnalysisLinePoint(id: String) {
        lines.removeAll { it.tag == ANALYSIS && it.id == id }
        invalidate()
    }

    /** Keeps the analysis drafts as saved lines and leaves draw mode. */
    fun saveAnalysisLine() {
        // Taking the analysis lines out of drafts lets exitDrawModel keep them; other drafts still
        // go.
        drafts.removeAll { it.tag == ANALYSIS }
        keepAnalysisLines()
        exitDrawModel()
    }

    /** The bar period whose saved analysis lines this chart keeps: 1 minute (the holding chart's) unless set. */
    var period = KlinePeriodBean()

    /** Saves the chart's analysis lines for its contract under its period's key, beside other contracts' lines (ToastUtils.getAnalysisData). */
    private fun keepAnalysisLines() {
        // Other contracts' lines under this period stay; this contract's saved set is replaced by
        // what the chart shows.
        val others = ToastUtils.getAnalysisData(context, period).filter { it.contractCode != contractCode }
        // Stamping the current contract lets drawAnalysisData find these lines again.
        val own = lines.filter { it.tag == ANALYSIS }.onEach { it.contractCode = contractCode }
        // Stored as an ArrayList copy rather than as the concatenated list.
        Hawk.put("analysis_${period.type}_${period.period}", ArrayList(others + own))
    }

    /** A dragged price on the contract's tick, at the chart's precision. */
    private fun tickPrice(price: Double) =
        BigDecimal.valueOf(roundTo(price, ContractUtils.tickSize(contractCode))).setScale(py, RoundingMode.HALF_UP).toDouble()

    fun lockAnalysisLine(active: Boolean) {
        locked = active
    }

    fun updatePricePosition(i: Int) {
        pricePosition = i
        invalidate()
    }

    /**
     * 0 spans the width; any other value starts at the middle.
     */
    fun updateAnalysisPathType(i: Int) {
        selectedLine?.pathType = i
        invalidate()
    }

    fun updateAnalysisWidth(width: Int) {
        selectedLine?.width = width
        invalidate()
    }

    /**
     * Takes the colour with or without a leading '#'; Color.parseColor throws
     * IllegalArgumentException for text it cannot read.
     */
    fun updateAnalysisColor(rgb: String) {
        selectedLine?.color = Color.parseColor(if (rgb.startsWith("#")) rgb else "#$rgb")
        invalidate()
    }

    fun updateAnalysisPathEffectTag(tag: Int) {
        selectedLine?.dashed = tag
        invalidate()
    }

    /** Golden-ratio lines (0.382, 0.5, 0.618) between the shown high and low. */
    fun updateGoldRatio() {
        // With high 110 and low 100 the lines sit at 103.82, 105 and 106.18; they are drafts, kept
        // only by saveAnalysisLine.
        val (high, low) = range()
        listOf(0.382, 0.5, 0.618).forEach { draft(ANALYSIS, low + (high - low) * it).priceTag = "gold" }
        // Nothing stays selected, so drags scroll instead of moving the last gold line.
        selectedLine = null
    }

    /** Leaves draw mode: unsaved drafts go, nothing stays selectedLine. */
    fun exitDrawModel() {
        // Removes every draft still tracked, whatever its tag.
        lines.removeAll(drafts)
        drafts.clear()
        selectedLine = null
        invalidate()
    }

    // ---- indexes: computed from the bars with their usual default parameters, drawn plainly ----

    private var gridShown = false
    private var mainLinesHidden = false
    private var projectLineHidden = false
    /**
     * Chosen by line position within an index: first, second and third series.
     */
    private val indexColors = listOf(Color.parseColor("#FFB300"), Color.parseColor("#8E24AA"), Color.parseColor("#1E88E5"))

    fun switchGrid() {
        gridShown = !gridShown
        invalidate()
    }

    /**
     * The lines of index name over every bar, null where there are too few bars yet: MA 5/10/20, BOLL 20/2
     * (middle, upper, lower), MACD 12/26/9 (DIF, DEA, MACD), KDJ 9/3/3 (K, D, J), VOL the volumes.
     */
    fun indexLines(name: String): List<List<Double?>> {
        // A missing close counts as 0.
        val closes = entities.map { it.close ?: 0.0 }
        return when (name) {
            "MA" -> listOf(5, 10, 20).map { average(closes, it) }
            "BOLL" -> {
                val middle = average(closes, 20)
                // Twice the population standard deviation of the last 20 closes around the middle,
                // null for the first 19 bars.
                val deviation = closes.indices.map { i -> middle[i]?.let { m -> 2 * sqrt(closes.subList(i - 19, i + 1).sumOf { (it - m) * (it - m) } / 20) } }
                // deviation is non-null wherever middle is, so !! holds.
                listOf(middle, middle.indices.map { middle[it]?.plus(deviation[it]!!) }, middle.indices.map { middle[it]?.minus(deviation[it]!!) })
            }
            "MACD" -> {
                // Both EMAs start from the first close, so DIF, DEA and MACD have a value on every
                // bar, unlike MA and BOLL, which lead with nulls.
                val dif = ema(closes, 12).zip(ema(closes, 26)) { fast, slow -> fast - slow }
                val dea = ema(dif, 9)
                // The MACD bar is twice DIF minus DEA.
                listOf(dif, dea, dif.zip(dea) { a, b -> 2 * (a - b) })
            }
            "KDJ" -> {
                // K and D start at 50 and carry over from bar to bar.
                var k = 50.0
                var d = 50.0
                val kdj = closes.indices.map { i ->
                    val window = entities.subList(max(0, i - 8), i + 1)
                    val high = window.maxOf { it.high ?: closes[i] }
                    val low = window.minOf { it.low ?: closes[i] }
                    // RSV in a 9-bar window: low 100, high 110 and close 108 give 80, so K = (100
                    // + 80) / 3 = 60, D = (100 + 60) / 3 ≈ 53.33 and J ≈ 73.33; a flat window
                    // counts as 50.
                    k = (2 * k + if (high > low) (closes[i] - low) / (high - low) * 100 else 50.0) / 3
                    d = (2 * d + k) / 3
                    Triple(k, d, 3 * k - 2 * d)
                }
                listOf(kdj.map { it.first }, kdj.map { it.second }, kdj.map { it.third })
            }
            "VOL" -> listOf(entities.map { it.volume })
            else -> emptyList()
        }
    }

    /**
     * The first n - 1 entries are null.
     */
    private fun average(values: List<Double>, n: Int) = values.indices.map { i -> if (i < n - 1) null else values.subList(i - n + 1, i + 1).average() }

    /**
     * Seeded with the first value, each step moves 2 / (n + 1) of the way toward the next value:
     * 2/13 for n 12.
     */
    private fun ema(values: List<Double>, n: Int) = values.runningReduce { last, value -> last + (value - last) * 2 / (n + 1) }

    /** The grid, the main chart's index on the price scale and each sub chart's index on its own scale. */
    private fun drawIndexes(canvas: Canvas, barWidth: Float) {
        // The same window as shown(), so index values line up with the drawn bars.
        val end = entities.size - scrollBars
        val start = max(0, end - visionSize)
        paint.pathEffect = null
        paint.strokeWidth = 1f
        paint.color = FLAT
        // Three horizontal lines at 15%, 30% and 45% of the height, and three vertical lines at
        // the quarters of the width.
        if (gridShown) for (i in 1..3) {
            canvas.drawLine(0f, height * 0.15f * i, width.toFloat(), height * 0.15f * i, paint)
            canvas.drawLine(width * 0.25f * i, 0f, width * 0.25f * i, height.toFloat(), paint)
        }
        // Drawn through drawLine, so it gets the same price label as the order lines.
        if (!projectLineHidden && entities.isNotEmpty()) drawLine(canvas, OrderEntity("last", null, lastPrice).apply { color = FLAT })
        paint.pathEffect = null
        paint.strokeWidth = 2f
        indexNames[0]?.takeIf { !mainLinesHidden }?.let { name ->
            indexLines(name).forEachIndexed { j, line -> drawSeries(canvas, line.subList(start, end), indexColors[j], barWidth, ::yOf) }
        }
        // Child 2 draws in the band from 60% of the height, child 4 from 80%, each 20% tall with
        // its own scale.
        listOf(2 to 0.6f, 4 to 0.8f).forEach { (child, top) ->
            val name = indexNames[child] ?: return@forEach
            val lines = indexLines(name).map { it.subList(start, end) }
            val values = lines.flatten().filterNotNull()
            val high = values.maxOrNull() ?: return@forEach
            // The low is at most 0, so VOL bars rise from a zero base.
            val low = min(0.0, values.min())
            // The high maps to the band's top and the low to its bottom; when all values are
            // equal, everything sits on the bottom.
            val yIn = { v: Double -> height * top + height * 0.2f * (if (high > low) (high - v) / (high - low) else 1.0).toFloat() }
            paint.color = FLAT
            if (name != "VOL") lines.forEachIndexed { j, line -> drawSeries(canvas, line, indexColors[j], barWidth, yIn) }
            else lines[0].forEachIndexed { i, v -> canvas.drawRect(barWidth * (i + 0.15f), yIn(v ?: 0.0), barWidth * (i + 0.85f), yIn(0.0), paint) }
        }
    }

    private fun drawSeries(canvas: Canvas, values: List<Double?>, color: Int, barWidth: Float, y: (Double) -> Float) {
        paint.color = color
        // Segments touching a null are skipped, so MA lines begin once enough bars exist; x
        // positions match the candle centres.
        values.zipWithNext().forEachIndexed { i, (a, b) ->
            if (a != null && b != null) canvas.drawLine(barWidth * (i + 0.5f), y(a), barWidth * (i + 1.5f), y(b), paint)
        }
    }

    companion object {
        const val WARNING = "Warning"
        const val ANALYSIS = "Analysis"
        /**
         * UP marks rises, DOWN falls, and FLAT unchanged values, lines and labels.
         */
        val UP = Color.parseColor("#E53935")
        val DOWN = Color.parseColor("#43A047")
        val FLAT = Color.parseColor("#9E9E9E")
    }
}

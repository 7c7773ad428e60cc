/*
 * Builds the trading screen's list of open positions from PositionCache and keeps its prices and
 * profit/loss live. It shows one row per position, or one row per contract and direction, and
 * always adds a totals row at the end. Position pushes (Trade3001WsEvent) and calls from the
 * parent rebuild the rows; each rebuild resubscribes quotes for the contracts held. Quote pushes
 * reach onMarketData, are batched for 200 ms, and refresh only the matching rows plus the totals
 * row. Row buttons record the chosen row, price and orderType, then show a confirm popup whose
 * confirm callback sends orders through TradeWebSocketClient.
 */
package com.peltalix.www.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseBindingFragment
import com.alibaba.fastjson.JSONObject
import com.peltalix.www.R
import com.peltalix.www.activity.AddStopProfitLossActivity
import com.peltalix.www.adapter.PositionAdapter
import com.peltalix.www.app.AppCache
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.ExchangeListCache
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.MarketDataHolder
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.app.PositionCache
import com.peltalix.www.app.ProductCache
import com.peltalix.www.app.TradeLogCache
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.bean.Trade3001Bean
import com.peltalix.www.bean.TradeLogBean
import com.peltalix.www.databinding.PositionBinding
import com.peltalix.www.event.Trade3001WsEvent
import com.peltalix.www.popwindow.DefaultPopWindow
import com.peltalix.www.utils.DateTimeUtils
import com.peltalix.www.utils.LogUtils
import com.peltalix.www.utils.ToastUtils
import com.peltalix.www.utils.WeakHandler
import com.peltalix.www.webSocket.TradeWebSocketClient
import com.peltalix.www.webSocket.WebSocketClient
import java.math.BigDecimal
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@SuppressLint("NotifyDataSetChanged")
class PositionListFragment(private val layoutRes: Int = R.layout.fragment_position_list) :
    BaseBindingFragment<PositionBinding>() {


    /**
     * Set to true once a subscription request has been sent, and back to false when
     * unsubscribeQuotes clears the stored codes.
     */
    private var subscribed = false
    /**
     * Quotes received since the last flush; enqueueQuote fills this list and flushTask empties it.
     */
    private val pendingQuotes = mutableListOf<QuoteBean>()
    /**
     * True while a flushTask is posted, so a burst of quotes schedules only one flush.
     */
    private var flushScheduled = false

    // 消息 2：延迟重新订阅行情
    private var handler: WeakHandler? = WeakHandler(Looper.myLooper() ?: Looper.getMainLooper()) { msg ->
        if (msg.what == 2) {
            // If the socket is still down, subscribeQuotes posts message 2 again, so this retries
            // every 5 s until it connects.
            subscribeQuotes()
        }
        false
    }
    /**
     * Price captured when a row button is tapped; sendCloseOrder and sendReverseOrder send it, and
     * it stays set until the next tap changes it.
     */
    private var price: Double = 0.0
    /**
     * Scroll bookkeeping written by the scroll listener in setupRecyclerView.
     */
    private var firstVisiblePosition = 0
    /**
     * 1, 2, 3 and 4 record which row button was tapped (tv_close, tv_revert, tv_stop, tv_remove);
     * the confirm callback and both order senders branch on it.
     */
    private var orderType: Int = 1
    /**
     * Adapter index of the row whose button was tapped; the order senders read their position from
     * this index.
     */
    private var selectedPosition: Int = 1
    private var openOffset: Int = 1
    /**
     * positionId of the row at selectedPosition when it was tapped; confirm compares it to spot a
     * list rebuilt in the meantime.
     */
    private var selectedPositionId: String = ""
    private var lastVisiblePosition = 10
    /**
     * 0 selects the flat list built by buildFlatPositions; any other value selects the grouped
     * list.
     */
    private var positionType: Int = 1
    private val adapter by lazy {
        PositionAdapter(null).apply {
            addChildClickViewIds(R.id.tv_close, R.id.tv_revert, R.id.tv_stop, R.id.tv_remove)
            setOnItemClickListener { _, _, position ->
                MarketDataManager.getMarketData(getItem(position).contractCode)?.let {
                    // The last adapter row is always the totals row added by a build method, so
                    // taps on it are ignored.
                    if (  getAdapterInstance().getPositions().size - 1 != position) {
                        val list = getAdapterInstance().getPositions()
                        (0 until list.size).forEach { i ->
                            if (i == position) {
                                // Tapping a row toggles its selection and clears selection on all
                                // other rows; the panel takes the row, or -1 when it is deselected.
                                list[position].isSelect = !list[position].isSelect
                                (parentFragment as TradeFragment).selectPosition(if (list[position].isSelect) position else -1)
                            } else {
                                // Only one row can be selected at a time.
                                list[i].isSelect = false
                            }
                        }
                        // A full refresh redraws every row, because any row may have lost its
                        // selection.
                        getAdapterInstance().notifyDataSetChanged()
                    }
                } ?: run {
                    if (  getAdapterInstance().getPositions().size - 1 != position) {
                        // The toast is not shown for the totals row.
                        ToastUtils.showToast(getString(R.string.s_no_market_data))
                    }
                }

            }
            setOnItemChildClickListener { _, view, position ->
                selectedPosition = position
                // The tapped row is read fresh from the adapter, so the buttons act on the list as
                // it is drawn now.
                val t = getAdapterInstance().getPositions()[position]
                selectedPositionId = t.positionId
                // A button does nothing when its contract has no quote data, because every branch
                // below needs the current bid, ask or last price.
                MarketDataManager.getMarketData(t.contractCode)?.data?.let {
                    when (view.id) {
                        R.id.tv_close -> {
                            orderType = 1
                            if (t.direction == "B") {
                                // A buy position is closed at bp1 and a sell position at ap1. The
                                // text shown in the popup matches the price that gets sent.
                                price = it.bp1
                                getPopWindowInstance().setContent(
                                    getString(R.string.s_order_confirm),
                                    "${t.contractName}，${it.bp1}，${getString(R.string.s_close_buy_position)}，${
                                        ToastUtils.formatVolume(
                                            t.volume.toDouble()
                                        )
                                    }"
                                )
                            } else {
                                price = it.ap1
                                getPopWindowInstance().setContent(
                                    getString(R.string.s_order_confirm),
                                    "${t.contractName}，${it.ap1}，${getString(R.string.s_close_sell_position)}，${
                                        ToastUtils.formatVolume(
                                            t.volume.toDouble()
                                        )
                                    }"
                                )
                            }
                            getPopWindowInstance().show()
                        }
                        R.id.tv_revert -> {
                            // The popup text shows the s_sj label instead of a number. Later,
                            // orderType 2 makes both order senders use priceType "M".
                            orderType = 2
                            getPopWindowInstance().setContent(
                                getString(R.string.s_order_confirm),
                                "${t.contractName}，${getString(R.string.s_sj)}，${getString(if (t.direction == "B") R.string.s_close_buy_position else R.string.s_close_sell_position)}，${
                                    ToastUtils.formatVolume(
                                        t.volume.toDouble()
                                    )
                                }"
                            )
                            getPopWindowInstance().show()
                        }
                        R.id.tv_stop -> {
                            // Opens the stop-profit/loss screen with the whole position bean; no
                            // popup is shown and no order is sent from here.
                            orderType = 3
                            val bundle = Bundle()
                            bundle.putSerializable("bean", t)
                            openActivity(AddStopProfitLossActivity::class.java, bundle)
                        }
                        R.id.tv_remove -> {
                            orderType = 4
                            var type = ""
                            // The price depends on the trade mode. Mode 0 takes bp1 for buys and
                            // ap1 for sells, mode 1 the last price of the selected row's contract
                            // (0.0 without data), mode 2 the last price lp, and mode 3 the last
                            // price moved by tickSize times overPrice. Any other mode leaves price
                            // unchanged and type empty.
                            when (AppSettings.getTradeMode()) {
                                0 -> {
                                    price = if (t.direction == "B") {
                                        it.bp1
                                    } else {
                                        it.ap1
                                    }
                                    type = "${getString(R.string.s_mode_opposite_price)}，$price"
                                }
                                1 -> {
                                    price = MarketDataManager.getMarketData(
                                        getAdapterInstance().getPositions()[selectedPosition].contractCode
                                    )?.data?.lp ?: 0.0
                                    type = getString(R.string.s_fsczwsj)
                                }
                                3 -> {
                                    // The exchange is looked up under the contract code with "0"
                                    // appended, and its contractCode is then used for the quote
                                    // lookup.
                                    val mExchange =
                                        AppCache.getExchange((t.contractCode + "0"))
                                    if (t.direction == "B") {
                                        val overPrice =
                                            ProductCache.getProduct(mExchange?.productCode ?: "").overPrice
                                        MarketDataManager.getMarketData(
                                            mExchange?.contractCode ?: ""
                                        )?.data?.let { quote ->
                                            price = BigDecimal(quote.lp.toString()).subtract(
                                                mExchange?.tickSize?.let { tickSize ->
                                                    BigDecimal(tickSize)
                                                        .multiply(BigDecimal.valueOf(overPrice.toLong()))
                                                }
                                            ).toDouble()
                                        }
                                    } else {
                                        val overPrice =
                                            ProductCache.getProduct(mExchange?.productCode ?: "").overPrice
                                        MarketDataManager.getMarketData(
                                            mExchange?.contractCode ?: ""
                                        )?.data?.let { quote ->
                                            price = BigDecimal(quote.lp.toString()).add(
                                                mExchange?.tickSize?.let { tickSize ->
                                                    BigDecimal(tickSize)
                                                        .multiply(BigDecimal.valueOf(overPrice.toLong()))
                                                }
                                            ).toDouble()
                                        }
                                    }
                                    type = "${getString(R.string.s_mode_over_price)}，$price"
                                }
                                2 -> {
                                    price = it.lp
                                    type = "${getString(R.string.s_mode_last_price)}，$price"
                                }
                            }
                            // The confirm text joins contract name, pricing label and price, close
                            // side and formatted volume, separated by full-width commas.
                            getPopWindowInstance().setContent(
                                getString(R.string.s_order_confirm),
                                "${t.contractName}，$type，${if (t.direction == "B") getString(R.string.s_close_buy_position) else getString(R.string.s_close_sell_position)}，${
                                    ToastUtils.formatVolume(
                                        t.volume.toDouble()
                                    )
                                }"
                            )
                            getPopWindowInstance().show()
                        }
                    }
                }
            }
        }
    }
    /**
     * Created lazily on first use. The first setContent is replaced by each button's own text
     * before the popup is shown.
     */
    private val popWindow by lazy {
        DefaultPopWindow(mContext).apply {
            setContent(
                getString(R.string.s_confirm_title),
                ToastUtils.formatHint(contentView, R.string.s_confirm_hint)
            )
            setCallback(object : DefaultPopWindow.PopWindowCallback {
                override fun confirm() {
                    // The positions are rebuilt whenever a position push arrives. If the list is
                    // now empty, or the row at the saved index has a different positionId than the
                    // one tapped, the popup closes without sending anything.
                    if (  getAdapterInstance().getPositions().size == 0 || selectedPositionId != getAdapterInstance()
                            .getPositions()[selectedPosition].positionId
                    ) {
                        getPopWindowInstance().dismiss()
                    } else {

                        // Order types 1, 2 and 3 share one flow. Flat mode (0) closes by
                        // positionId with sendCloseOrder. Grouped mode sends an opposite-direction
                        // order with openOffset 2 through sendReverseOrder.
                        when (orderType) {
                            1 -> {
                                if (getPositionType() == 0) {
                                    sendCloseOrder()
                                } else {
                                    openOffset = 2
                                    sendReverseOrder()
                                }
                            }
                            2 -> {
                                if (getPositionType() == 0) {
                                    sendCloseOrder()
                                } else {
                                    openOffset = 2
                                    sendReverseOrder()
                                }

                            }

                            3 -> {
                                if (getPositionType() == 0) {
                                    sendCloseOrder()
                                } else {
                                    openOffset = 2
                                    sendReverseOrder()
                                }

                            }
                            4 -> {
                                //  平仓单为锁定状态，无法执行移仓操作
                                if (  getAdapterInstance().getItem(selectedPosition).frozenVolume != 0) {
                                    ToastUtils.showToast(getString(R.string.s_position_frozen))
                                    return
                                }
                                // The position is first closed, the same way as for the other
                                // order types.
                                if (getPositionType() == 0) {
                                    sendCloseOrder()
                                } else {
                                    openOffset = 2
                                    sendReverseOrder()
                                }
                                // After the close, a second opposite-direction order is sent with
                                // openOffset 1. Since sendReverseOrder reads openOffset, it must
                                // be set before the call.
                                openOffset = 1
                                sendReverseOrder()
                            }
                        }
                    }
                }

                override fun cancel() {
                    getPopWindowInstance().dismiss()
                }

            })

        }
    }

    /**
     * Wrappers around the lazy popWindow and adapter, used by the listeners and the order senders.
     */
    private fun getPopWindowInstance(): DefaultPopWindow {
        return popWindow
    }

    private fun getAdapterInstance(): PositionAdapter {
        return adapter
    }

    /**
     * Builds one row per contract and direction, adds a totals row, hands both to the adapter in
     * group mode 1, then resubscribes quotes.
     */
    private fun buildGroupedPositions() {
        // Positions whose volume parses to 0 are left out, which also keeps the averaging divisor
        // per group above zero for any nonzero positive volumes.
        val list = PositionCache.getPositions()
            .filter { it.volume.toDouble() != 0.0 }
            .toMutableList()

        // 按照 contractCode+direction 分类
        val grouped = list.groupBy { "${it.contractCode}-${it.direction}" }

        // Positions are merged per contract and direction. Volume, margins, frozen volume and P/L
        // are summed, and the first position of each group returns the row shown, a copy carrying
        // the totals.
        val groupedPositions = grouped.map { (_, positions) ->
            val totalVolume = positions.sumOf { it.volume.toInt() }
            // Margins and frozen volume are plain sums over the group's positions.
            val totalContractMargin = positions.sumOf { it.contractMargin }
            val totalSystemMargin = positions.sumOf { it.systemMargin }
            val totalFrozenVolume = positions.sumOf { it.frozenVolume }
            var totalPositionGainLoss = 0.0
            positions.forEach { bean ->
                val exchangeData = MarketDataManager.getMarketData(bean.contractCode)
                // A position with no quote keeps the positionGainLoss it already had, and that
                // value still counts toward the group total.
                if (exchangeData != null && exchangeData.data != null) {
                    if (bean.direction == "B") {
                        // gainLossCalculatePrice is the per-unit move in the position's favour.
                        // Example: a buy at 100 with lp 105, volume 2 and multiple 10 gives 5 per
                        // unit and a P/L of 100.
                        bean.gainLossCalculatePrice =
                            exchangeData.data?.lp!! - bean.tradePrice
                        // 持仓盈亏=（最新价-持仓均价）* 持仓量 * 乘数
                        bean.positionGainLoss = BigDecimal(exchangeData.data?.lp.toString()).subtract(
                            BigDecimal(bean.tradePrice.toString())
                        ).multiply(BigDecimal(bean.volume.toString())).multiply(BigDecimal(bean.contractMultiple.toString()))
                            .toDouble()
                    } else {
                        // For a sell the sign flips: selling at 100 with lp 105, volume 2 and
                        // multiple 10 gives -5 per unit and a P/L of -100.
                        bean.gainLossCalculatePrice =
                            bean.tradePrice - exchangeData.data?.lp!!
                        // 持仓盈亏=（持仓均价 - 最新价）* 持仓量 * 乘数
                        bean.positionGainLoss = BigDecimal(bean.tradePrice.toString()).subtract(
                            BigDecimal(exchangeData.data?.lp.toString())
                        ).multiply(BigDecimal(bean.volume.toString())).multiply(BigDecimal(bean.contractMultiple.toString()))
                            .toDouble()
                    }
                }

                // 对每个持仓的 positionGainLoss 求和
                totalPositionGainLoss += bean.positionGainLoss
            }
            // The group's average price is weighted by volume. Example: 2 lots at 100 and 3 at 110
            // give cost 530 over volume 5, so 106.
            var totalCost = BigDecimal(0.0)
            positions.forEach { bean ->
                val cost = BigDecimal(bean.tradePrice.toString()).multiply(BigDecimal(bean.volume.toString()))
                totalCost = totalCost.add(cost)
            }
            //总持仓均价
            val totalComputePrice =  (totalCost.toDouble() / totalVolume)

            // 以该分组第一条持仓返回汇总后的数据
            positions[0].updateValues(
                totalVolume,
                totalContractMargin,
                totalPositionGainLoss,
                totalComputePrice,
                totalFrozenVolume,
                totalSystemMargin,
            )
        }
        //聚合
        MarketDataHolder.positions = groupedPositions.toMutableList()

        // The grouped rows are stored in MarketDataHolder.positions, and the totals row is added
        // to that same list before it is given to the adapter.
        MarketDataHolder.positions?.let { list ->

            val groupPositionGainLoss = list.sumOf { it.positionGainLoss }
           val  groupBasePositionGainLoss = list.sumOf { it.basePositionGainLoss }
            val totalPositionVolume = list.sumOf { it.volume.toInt() }
            val totalSystemMargin = list.sumOf { it.systemMargin }
            // The totals row is a fresh Trade3001Bean for the logged-in user id. It carries summed
            // margin, P/L, base P/L and volume, and its name ends with the row count in
            // parentheses, which leaves out the totals row itself.
            val positions = LoginCache.getUser()?.userId?.let { Trade3001Bean(it, "") }
            positions?.systemMargin = totalSystemMargin
            positions?.positionGainLoss = groupPositionGainLoss
            positions?.basePositionGainLoss = groupBasePositionGainLoss
            positions?.volume = totalPositionVolume.toString()
            positions?.contractName =  "${getString(R.string.s_position_total)}(${list.size})"
            list.add(positions!!)
            // The group mode is set before replaceData, so the adapter lays out the new rows in
            // the matching mode.
            getAdapterInstance().setGroupMode(1)
            getAdapterInstance().replaceData(list)
        }
        // Quotes are resubscribed after every rebuild, so the subscription follows the contracts
        // held in PositionCache.
        subscribeQuotes()
    }

    /**
     * Builds one row per nonzero position, clears every selection, computes P/L from the last
     * price, adds a totals row and shows the list in group mode 0.
     */
    private fun buildFlatPositions() {
        val openPositions = PositionCache.getPositions()
            .filter { it.volume.toDouble() != 0.0 }.toMutableList()
        // The rebuilt rows are all unselected, so the panel drops the tapped row too.
        (parentFragment as TradeFragment).selectPosition(-1)
        openPositions.forEach {
            val exchangeData = MarketDataManager.getMarketData(it.contractCode)
            it.isSelect = false
            // Unlike the grouped path, this uses plain double arithmetic. A position with no quote
            // keeps its previous P/L values.
            if (exchangeData != null) {
                if (exchangeData.data != null) {
                    if (it.direction == "B") {
                        it.gainLossCalculatePrice =
                            exchangeData.data?.lp!! - it.tradePrice
                        // 持仓盈亏=（最新价-持仓均价）* 持仓量 * 乘数
                        it.positionGainLoss =
                            (exchangeData.data?.lp!! - it.tradePrice) * it.volume.toInt() * it.contractMultiple
                    } else {
                        it.gainLossCalculatePrice =
                            it.tradePrice - exchangeData.data?.lp!!
                        // 持仓盈亏=（持仓均价 - 最新价）* 持仓量 * 乘数
                        it.positionGainLoss =
                            (it.tradePrice - exchangeData.data?.lp!!) * it.volume.toInt() * it.contractMultiple
                    }
                }
            }
        }
        val list = openPositions.toMutableList()

        val groupPositionGainLoss = list.sumOf { it.positionGainLoss }
        val totalPositionVolume = list.sumOf { it.volume.toInt() }
        val totalSystemMargin = list.sumOf { it.systemMargin }
        val groupBasePositionGainLoss = list.sumOf { it.basePositionGainLoss }
        val positions = LoginCache.getUser()?.userId?.let { Trade3001Bean(it, "") }
        positions?.systemMargin = totalSystemMargin
        positions?.basePositionGainLoss = groupBasePositionGainLoss
        positions?.positionGainLoss = groupPositionGainLoss
        positions?.volume = totalPositionVolume.toString()
        // The row count in parentheses is taken before the totals row is appended.
        positions?.contractName =  "${getString(R.string.s_position_total)}(${list.size})"
        list.add(positions!!)
        getAdapterInstance().setGroupMode(0)
        getAdapterInstance().replaceData(list)
        // The totals row is removed from the local list after it has been passed to the adapter.
        list.removeAt(list.size - 1)

        subscribeQuotes()
    }

    // 缓存并限频（200ms 批量一次）
    private fun enqueueQuote(data: QuoteBean) {
        // Example: quotes arriving at 0, 50 and 150 ms all join one batch, which is dispatched at
        // 200 ms. The next quote starts a new 200 ms window.
        pendingQuotes.add(data)
        if (!flushScheduled) {
            flushScheduled = true
            handler?.postDelayed(flushTask, 200)
        }
    }

    // 实际执行批量刷新的任务
    private val flushTask = Runnable {
        // This runs on the handler's looper, the same thread that the main-thread callers use to
        // fill the list. Clearing after dispatch empties the batch, and resetting the flag lets
        // the next quote schedule a new flush.
        dispatchQuotes(pendingQuotes)
        pendingQuotes.clear()
        flushScheduled = false
    }

    // 订阅所有当前持仓合约行情
    private fun subscribeQuotes() {
        // Quotes can only be subscribed while the quote socket reports itself connected. Otherwise
        // a retry is scheduled 5 s later via message 2.
        if (WebSocketClient.instance().connectedFlag.get()) {
            LogUtils.info("----webSocket：已连接")
            // The previous code list is unsubscribed first, so a rebuild never leaves stale
            // contracts subscribed.
            unsubscribeQuotes() // 避免重复订阅
            val list = PositionCache.getPositions().distinctBy { it.contractCode }.toMutableList()
            // The stored value is the distinct contract codes joined by commas, followed by the
            // exchange suffix, for example "A,B," plus the suffix. It is stored even when no
            // position is held.
            ExchangeListCache.setSubscribedCodes(list.map { it.contractCode }.joinToString(",") + "," + ExchangeListCache.getExchangeSuffix())
            // 发送订阅请求
            if (list.isNotEmpty()) {
                // A request is sent only when at least one contract is held.
                WebSocketClient.instance()
                    .send("7", ExchangeListCache.getSubscribedCodes())
                subscribed = true
            }
        } else {
            LogUtils.warn("----webSocket:未连接，延迟订阅")
            handler?.sendEmptyMessageDelayed(2, 5000)
        }
    }

    // 退订行情
    private fun unsubscribeQuotes() {
        // Cancels any pending delayed resubscribe before unsubscribing.
        handler?.removeMessages(2)
        // The stored code string is sent and then cleared, so a second call sends nothing until
        // subscribeQuotes stores codes again.
        if (ExchangeListCache.getSubscribedCodes().isNotBlank()) {
            WebSocketClient.instance()
                .send("8", ExchangeListCache.getSubscribedCodes())
            ExchangeListCache.setSubscribedCodes("")
            subscribed = false
        }
    }

    /**
     * 分发行情到指定位置的 ViewHolder，避免全量刷新
     * @param dataList 这里应当传递一个 List<QuoteBean>
     */
    private fun dispatchQuotes(dataList: List<QuoteBean>) {
        // Each quote posts its own task. When the task runs, the fragment's view may be gone or
        // the list may have been rebuilt, which is why the view and the list are checked again
        // inside it.
        dataList.forEach { quote ->

            handler?.post(Runnable {
                if (!isViewReady) return@Runnable
                val updateList =   getAdapterInstance().getPositions()
                if (updateList.isEmpty()) return@Runnable
                // Every row showing the quote's contract (cd) is refreshed; in grouped mode that
                // can be both the buy and the sell row of one contract.
                val indexList = updateList.withIndex()
                    .filter { it.value.contractCode == quote.cd }
                    .map { it.index }
                indexList.forEach { index ->
                    activity?.runOnUiThread {
                        // The payload R.id.position_quote asks the adapter for a partial rebind of
                        // the quote fields instead of a full rebind.
                        getAdapterInstance().notifyItemChanged(index, R.id.position_quote)
                    }
                }
                // The totals row is the last item and is refreshed once per quote, since its
                // summed P/L depends on every row.
                getAdapterInstance().notifyItemChanged(updateList.size - 1, R.id.position_total)
            })

        }
    }

    /**
     * Delivered on the main thread by EventBus. Any position push closes an open confirm popup
     * first, since the row it refers to may change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun actionTrade3001(event: Trade3001WsEvent?) {
        event?.webSocketBean?.run {
            if (getPopWindowInstance().isShowing) {
                getPopWindowInstance().dismiss()
            }
            // A push with an empty serialNum rebuilds right away. A push with a serialNum rebuilds
            // only when its bLast flag is set.
            if (serialNum.isEmpty()) {
                if (positionType == 0) {
                    buildFlatPositions()
                } else {
                    buildGroupedPositions()
                }
            } else {
                if(bLast) {
                    if (positionType == 0) {
                        buildFlatPositions()
                    } else {
                        buildGroupedPositions()
                    }

                }
            }
        }

    }

    /**
     * The confirm callback reads this to choose between closing by positionId (0) and sending an
     * opposite-direction order.
     */
    fun getPositionType(): Int {
        return positionType
    }

    override fun getLayoutId(): Int {
        return layoutRes
    }

    fun prepareData() {

    }

    override fun loadData() {
        // The first load uses the same flat or grouped choice as every later rebuild.
        if (positionType == 0) {
            buildFlatPositions()
        } else {
            buildGroupedPositions()
        }
    }

    fun refreshByPositionType() {
        if (positionType == 0) {
            buildFlatPositions()
        } else {
            buildGroupedPositions()
        }
    }

    /**
     * Only stores the type; the list keeps its current layout until a build method runs, for
     * example through refreshByPositionType.
     */
    fun setPositionType(positionType: Int) {
        this.positionType = positionType
    }

    override fun setupRecyclerView() {
        binding.rvPosition.bindView.rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            // Keeps the first and last visible adapter positions up to date, writing them only
            // when either one changes.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = binding.rvPosition.bindView.rv.layoutManager as LinearLayoutManager
                // 获取第一个和最后一个可见项的位置
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                if (firstVisiblePosition != firstVisibleItemPosition || lastVisiblePosition != lastVisibleItemPosition) {
                    firstVisiblePosition = firstVisibleItemPosition
                    lastVisiblePosition = lastVisibleItemPosition
                }
            }
        })
        // The adapter is created and wired on its first use here.
        binding.rvPosition.setAdapter(getAdapterInstance())
    }

    /**
     * Closes the selected position by positionId with its full volume and the captured price, then
     * adds an entry to the local trade log under the account.
     */
    fun sendCloseOrder() {
        val params = JSONObject()
        params.put("positionId", getAdapterInstance().getPositions()[selectedPosition].positionId)
       // priceType is "M" for orderType 2, or for orderType 4 when the trade mode is 1. In every
       // other case it is "L".
       params.put("priceType", if (orderType == 2 || (AppSettings.getTradeMode() == 1 && orderType == 4)) "M" else "L")
        params.put("volume", getAdapterInstance().getPositions()[selectedPosition].volume)
        params.put("price", price)
        TradeWebSocketClient.getInstance().send("2502", params,  "5")
        val logBean = TradeLogBean.LogBean(5)
        logBean.account = LoginCache.getUser()?.loginName ?: ""
        // The log always records openOffset 2 for a close.
        logBean.openOffset = 2
        logBean.priceType = if ((orderType == 2) || (AppSettings.getTradeMode() == 1 && orderType == 4)) getString(R.string.s_sj) else getString(
            R.string.s_xj1
        )
        logBean.tradePrice = price.toString()
        logBean.contractCode = getAdapterInstance().getPositions()[selectedPosition].contractCode
        // The log shows the side that was traded, which is the opposite of the position: closing a
        // buy is logged with s_mc1 and closing a sell with s_mr.
        logBean.direction = if (getAdapterInstance().getPositions()[selectedPosition].direction == "B") getString(R.string.s_mc1) else getString(R.string.s_mr)
        logBean.exchangeId = getAdapterInstance().getPositions()[selectedPosition].exchangeId ?: ""
        logBean.volume = getAdapterInstance().getPositions()[selectedPosition].volume.toInt().toString()
        logBean.content = getString(R.string.s_cclbpc)
        logBean.conditionType = getString(R.string.s_dryx)
        logBean.time = DateTimeUtils.currentTime()
        val log = TradeLogBean(DateTimeUtils.currentDate(), logBean)
        TradeLogCache.addLog(LoginCache.getAccount(), log)
        getPopWindowInstance().dismiss()
    }

    /**
     * Sends a new order for the selected row's contract and full volume, in the opposite
     * direction, using the openOffset set just before the call, then logs it locally.
     */
    fun sendReverseOrder() {
        // The popup is dismissed before anything is sent. This matters for orderType 4, which
        // calls this twice in a row.
        getPopWindowInstance().dismiss()

        val t =   getAdapterInstance().getPositions()[selectedPosition]
        val params = JSONObject()
        params.put("contractId", t.contractCode)
        params.put("direction", if (t.direction == "B") "S" else "B")
        params.put("openOffset", openOffset)
        params.put("priceType", if (orderType == 2 || (AppSettings.getTradeMode() == 1 && orderType == 4)) "M" else "L")
        params.put("userId", LoginCache.getUser()?.userId)
        params.put("volume", t.volume)
        params.put("price", price.toString())
        // Stop-loss and stop-profit points come from the product settings when stopProfitLossOrder
        // is enabled. Otherwise all three fields are sent as 0.
        if (  ProductCache.getProduct(t.productId).stopProfitLossOrder){
            params.put("stopLossPoint", ProductCache.getProduct(t.productId).stopLoss)
            params.put("stopProfitLoss", 1)
            params.put("stopProfitPoint", ProductCache.getProduct(t.productId).stopProfit)
        }else{
            params.put("stopLossPoint", 0)
            params.put("stopProfitLoss", 0)
            params.put("stopProfitPoint", 0)
        }

        TradeWebSocketClient.getInstance().send("2500", params,  "2")
        val logBean = TradeLogBean.LogBean(2)
        logBean.account = LoginCache.getUser()?.loginName ?: ""
        // The log keeps the openOffset used for this particular order, so the two orders of
        // orderType 4 log 2 and then 1.
        logBean.openOffset = openOffset
        logBean.priceType = if ((orderType == 2) || (AppSettings.getTradeMode() == 1 && orderType == 4)) getString(R.string.s_sj) else getString(
            R.string.s_xj1
        )
        logBean.tradePrice = price.toString()
        logBean.contractCode = t.contractCode
        logBean.direction = if (t.direction == "B") getString(R.string.s_mc1) else getString(R.string.s_mr)
        logBean.exchangeId = t.exchangeId ?: ""
        logBean.volume = t.volume
        logBean.content = getString(R.string.s_xdpzlb)
        logBean.conditionType = getString(R.string.s_dryx)
        logBean.time = DateTimeUtils.currentTime()
        val log = TradeLogBean(DateTimeUtils.currentDate(), logBean)
        TradeLogCache.addLog(LoginCache.getAccount(), log)
    }


    override fun onStatusChanged(status: Int) {

    }



    override fun onResume() {
        super.onResume()
    }
    /**
     * Stores the type and rebuilds right away in the matching layout, which also resubscribes
     * quotes.
     */
    fun setPositionTypeAndRefresh(p: Int) {
        positionType = p

        if(positionType == 0) {
            buildFlatPositions()
        } else {
            buildGroupedPositions()
        }
    }
    /**
     * Entry point for quote pushes. An item with no data is dropped; all others go through the 200
     * ms batching in enqueueQuote.
     */
    fun onMarketData(item: MarketWsDataBean?) {

        item?.data?.let {
            enqueueQuote(it)
        }

    }

}

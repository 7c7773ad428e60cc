/*
 * Drives a futures order panel: it shows quotes, account figures and the held position for the
 * current contract, and turns taps into buy, sell or close orders sent over the trade socket.
 * Quotes arrive through onMarketUpdate, which throttles redraws. Position and account pushes
 * arrive through the two EventBus handlers, which rebuild per-contract, per-direction totals from
 * PositionCache. setExchange, the contract pop-up and selectPosition each reset positionHeld,
 * side, positionId and availableVolume, and the close handler reads those fields later. priceType
 * decides which quote fills N2, r3 and g3 and how the order price is set, and an onClick order tap
 * must run before placeOrder so that direction, openOffset and orderPrice are filled in.
 */
package com.peltalix.www.fragment

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseBindingFragment
import com.alibaba.fastjson.JSONObject
import com.peltalix.www.R
import com.peltalix.www.activity.FuturesDetailActivity
import com.peltalix.www.adapter.ContractAdapter
import com.peltalix.www.adapter.TradeTabAdapter
import com.peltalix.www.app.AppCache
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.ExchangeListCache
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.MarketDataHolder
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.app.PositionCache
import com.peltalix.www.app.ProductCache
import com.peltalix.www.app.TradeLogCache
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.KlinePeriodBean
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.bean.Trade3001Bean
import com.peltalix.www.bean.TradeLogBean
import com.peltalix.www.databinding.TradeFragmentBinding
import com.peltalix.www.event.OptionalSuccessEvent
import com.peltalix.www.event.Trade2001WsEvent
import com.peltalix.www.event.Trade3001WsEvent
import com.peltalix.www.popwindow.DefaultPopWindow
import com.peltalix.www.popwindow.KeyboardEditPopWindow
import com.peltalix.www.popwindow.OrderOptionContractPopWindow
import com.peltalix.www.utils.DateTimeUtils
import com.peltalix.www.utils.ToastUtils
import com.peltalix.www.webSocket.TradeWebSocketClient
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Must be hosted by FuturesDetailActivity, because the contract pop-up, the K6 handler and
 * selectPosition cast activity to it, and the cast throws under any other host. getLayoutId
 * returns layoutRes, which defaults to R.layout.e0. Most state lives in private fields that
 * several handlers write and later ones read. positionHeld, side, positionId and availableVolume
 * come from whichever of updateTradeInfo, actionTrade3001, selectPosition or the contract pop-up
 * ran last. direction, openOffset and orderPrice come from the last order tap.
 */
class TradeFragment(
    private val layoutRes: Int = R.layout.e0
) : BaseBindingFragment<TradeFragmentBinding>(), View.OnClickListener {
//region 私有字段定义
    //键盘输入目标
    var inputTarget = 0
    //持仓列表显示模式
    private var showHeldOnly = 1
    //第四个标签页的显示模式
    private var positionTabType = 0
    //第五个标签页默认显示的页面 0=第五页, 其他=第六页
    private var tabToggle = 0
    //是否持有仓位
    private var positionHeld = false
    //可平手数
    private var availableVolume = 0.0
    //行情刷新时间戳
    private var lastRefreshTime = 0L
    //当前 K 线周期
    private var period: KlinePeriodBean? = null
    //当前合约
    var exchange: ExchangeBean? = null; private set
    //委托方向 1=买, 2=卖
    private var direction = 0
    //持仓方向 1=多(B), 2=空
    private var side = 0
    //价格类型 0=市价, 其他=限价
    var priceType = 0
    //最新价
    var lastPrice = 0.0
    //买一价
    var bidPrice = 0.0
    //卖一价
    var askPrice = 0.0
    //委托价格
    private var orderPrice = 0.0
    //开平标识 1=开仓, 2=平仓
    private var openOffset = 0
    //下单操作 1=买入, 2=卖出, 3=平仓
    private var orderType = 1
    //持仓编号
    private var positionId = ""
    //手数缓存
    private val klineLots = StringBuilder("")
    //价格输入缓存
    val priceBuilder = StringBuilder("")
    //ViewPager2 适配器
    private val pagerAdapter by lazy { TradeTabAdapter(this, 6) }
    //选中的持仓位置，-1 表示未选择
    private var selectedIndex = -1
    //委托确认弹窗
    private val defaultWindow by lazy {
        // Built on first use. The title and hint set here are replaced through setContent by each
        // order tap before the dialog is shown, so what the user confirms is the text that tap
        // built.
        DefaultPopWindow(mContext).also { window ->
            window.setContent(
                getString(R.string.B),
                ToastUtils.formatHint(
                    window.contentView,
                    R.string.e8
                )
            )
            // placeOrder dismisses this dialog itself before building the request, so the listener
            // needs no dismiss of its own.
            window.setConfirmListener { placeOrder() }
        }
    }
    //合约列表适配器
    private val contractAdapter: ContractAdapter by lazy {
        // Each tap on a contract closes the pop-up and switches the quote rows, price fields and
        // position state to that contract. It then tells FuturesDetailActivity through
        // changeContract and, when the position list page is showing, asks it to reload. This
        // listener does not write exchange, so code that reads exchange sees the new contract only
        // after setExchange runs.
        ContractAdapter(null).also { adapter ->
            adapter.setOnItemClickListener { _, _, position ->
                orderWindow.dismiss()
                // getItem returns the adapter row at the tapped position; L6 filled that list from
                // the watch list before showing the pop-up.
                val item = adapter.getItem(position)
                // AppCache keys join contractCode and isMainConnection with no separator, so the
                // same code with flag 1 and with flag 0 are two entries. When no entry matches,
                // the quote and the first position block are skipped, but the second position
                // lookup below still runs.
                val bean = AppCache.getExchange(item.contractCode + item.isMainConnection)
                if (bean != null) {
                    // An isMainConnection of 0 shows the contract name; any other value shows the
                    // product name followed by R.string.fa.
                    if (bean.isMainConnection == 0) {
                        binding.d3.text = bean.contractName
                    } else {
                        binding.d3.text = bean.productName + getString(R.string.fa)
                    }
                    // Quotes come from MarketDataManager's cache keyed by contractCode. With no
                    // cached quote, the quote rows and price fields keep their old text.
                    val tick = MarketDataManager.getMarketData(bean.contractCode ?: "")?.data
                    if (tick != null) {
                        val pyl = tick.py
                        val sellPrice = tick.ap1.also { binding.o3.text = ToastUtils.formatPrice(it, pyl) }
                        binding.p3.text = ToastUtils.formatVolume(tick.as1)
                        val buyPrice = tick.bp1.also { binding.K2.text = ToastUtils.formatPrice(it, pyl) }
                        binding.L2.text = ToastUtils.formatVolume(tick.bs1)
                        val latestPrice = tick.lp.also { binding.X2.text = ToastUtils.formatPrice(it, pyl) }
                        binding.Y2.text = ToastUtils.formatVolume(tick.ts)
                        lastPrice = latestPrice
                        bidPrice = buyPrice
                        askPrice = sellPrice
                        // priceType is reloaded from AppSettings on every contract change, so any
                        // mode set on the field before, such as a typed price (7), is replaced.
                        // The when below reads the setting again instead of the field, which gives
                        // the same value.
                        priceType = AppSettings.getPriceType()
                        // Each branch fills h3, N2, r3 and g3 from one source. Modes 0 and 6 use
                        // fixed strings, 1 uses lp, 4 uses ap1, 5 uses bp1, and 3 puts ap1 in N2
                        // and bp1 in r3. g3 gets R.string.H7 whenever no position is held. Values
                        // not listed, such as 2 or 7, leave all four as they were.
                        when (AppSettings.getPriceType()) {
                            0 -> {
                                binding.h3.setText(getString(R.string.l6))
                                binding.N2.text = getString(R.string.l6)
                                binding.r3.text = getString(R.string.l6)
                                if (positionHeld) {
                                    binding.g3.text = getString(R.string.l6)
                                } else {
                                    binding.g3.text = getString(R.string.H7)
                                }
                            }
                            1 -> {
                                binding.h3.setText(getString(R.string.Da))
                                binding.N2.text = ToastUtils.formatPrice(latestPrice, pyl)
                                binding.r3.text = ToastUtils.formatPrice(latestPrice, pyl)
                                if (positionHeld) {
                                    binding.g3.text = ToastUtils.formatPrice(latestPrice, pyl)
                                } else {
                                    binding.g3.text = getString(R.string.H7)
                                }
                            }
                            3 -> {
                                binding.h3.setText(getString(R.string.e1))
                                binding.N2.text = ToastUtils.formatPrice(sellPrice, pyl)
                                binding.r3.text = ToastUtils.formatPrice(buyPrice, pyl)
                                if (positionHeld) {
                                    // In mode 3 the close price follows the held side: a long
                                    // position (side 1) shows bp1 and a short one shows ap1, the
                                    // same values placed in r3 and N2.
                                    if (side == 1) {
                                        binding.g3.text = ToastUtils.formatPrice(buyPrice, pyl)
                                    } else {
                                        binding.g3.text = ToastUtils.formatPrice(sellPrice, pyl)
                                    }
                                } else {
                                    binding.g3.text = getString(R.string.H7)
                                }
                            }
                            4 -> {
                                binding.h3.setText(getString(R.string.Y5))
                                binding.N2.text = ToastUtils.formatPrice(sellPrice, pyl)
                                binding.r3.text = ToastUtils.formatPrice(sellPrice, pyl)
                                if (positionHeld) {
                                    binding.g3.text = ToastUtils.formatPrice(sellPrice, pyl)
                                } else {
                                    binding.g3.text = getString(R.string.H7)
                                }
                            }
                            5 -> {
                                binding.h3.setText(getString(R.string.u))
                                binding.N2.text = ToastUtils.formatPrice(buyPrice, pyl)
                                binding.r3.text = ToastUtils.formatPrice(buyPrice, pyl)
                                if (positionHeld) {
                                    binding.g3.text = ToastUtils.formatPrice(buyPrice, pyl)
                                } else {
                                    binding.g3.text = getString(R.string.H7)
                                }
                            }
                            6 -> {
                                binding.h3.setText(getString(R.string.W))
                                binding.N2.text = getString(R.string.W)
                                binding.r3.text = getString(R.string.W)
                                if (positionHeld) {
                                    binding.g3.text = getString(R.string.W)
                                } else {
                                    binding.g3.text = getString(R.string.H7)
                                }
                            }
                        }
                    }
                    // Picks the first entry of MarketDataHolder.positions whose contractCode
                    // matches the looked-up bean. When positions is null, held is null too and the
                    // contract counts as not held.
                    val held = MarketDataHolder.positions?.firstOrNull {
                        it.contractCode == bean.contractCode
                    }
                    if (held == null) {
                        positionHeld = false
                        availableVolume = 0.0
                        binding.g3.text = getString(R.string.H7)
                        binding.e3.text = getString(R.string.e4)
                    } else {
                        positionId = held.positionId
                        // Closable lots are the position's volume minus its frozen volume. For
                        // example, 5 lots with 2 frozen leave 3, and the close handler refuses any
                        // s3 above that.
                        availableVolume = held.volume.toDouble() - held.frozenVolume
                        positionHeld = true
                        if ("B" == held.direction) {
                            side = 1
                            binding.e3.text = getString(R.string.e4) + "(" + getString(R.string.F0) + ")"
                        } else {
                            side = 2
                            binding.e3.text = getString(R.string.e4) + "(" + getString(R.string.W2) + ")"
                        }
                        // Lots reset to the product's default, and klineLots is cleared and
                        // refilled with the same text so that klineLots and s3 agree.
                        binding.s3.text = ProductCache.getProduct(bean.productCode ?: "").lots.toString()
                        getKlineLots().setLength(0)
                        getKlineLots().append(ProductCache.getProduct(bean.productCode ?: "").lots.toString())
                        // The when above ran with positionHeld from the previous contract. For
                        // modes 0 and 6, g3 is set again now that the new position state is known.
                        when (priceType) {
                            0 -> binding.g3.text = getString(R.string.l6)
                            6 -> binding.g3.text = getString(R.string.W)
                        }
                    }
                }
                // A second lookup, by the adapter item's own contractCode, runs whether or not the
                // AppCache lookup succeeded. Its outcome is what stays in positionHeld, side,
                // positionId and availableVolume.
                val heldItem = MarketDataHolder.positions?.firstOrNull {
                    it.contractCode == item.contractCode
                }
                if (heldItem == null) {
                    positionHeld = false
                    availableVolume = 0.0
                    binding.g3.text = getString(R.string.H7)
                    binding.e3.text = getString(R.string.e4)
                } else {
                    positionId = heldItem.positionId
                    availableVolume = heldItem.volume.toDouble() - heldItem.frozenVolume
                    positionHeld = true
                    if ("B" == heldItem.direction) {
                        side = 1
                        binding.e3.text = getString(R.string.e4) + "(" + getString(R.string.F0) + ")"
                    } else {
                        side = 2
                        binding.e3.text = getString(R.string.e4) + "(" + getString(R.string.W2) + ")"
                    }
                }
                // s3 is reset to the product's default lots here even when no AppCache entry was
                // found. Unlike the block above, this path does not refill klineLots.
                binding.s3.text = ProductCache.getProduct(item.productCode ?: "").lots.toString()
                (activity as FuturesDetailActivity).changeContract(bean)
                // The child fragment is looked up by the tag "f" plus the current page index.
                // findFragmentByTag returns null when nothing matches, and the is-check then skips
                // the refresh.
                val fragment = childFragmentManager.findFragmentByTag("f" + binding.x3.currentItem)
                if (fragment is PositionListFragment) {
                    fragment.refreshByPositionType()
                }
            }
        }
    }
    //合约选择弹窗
    private val orderWindow by lazy {
        // Built once on first use. The RecyclerView inside gets a three-column grid and shares
        // contractAdapter, whose list L6 replaces before each show. The dismiss listener is given
        // this fragment instance.
        OrderOptionContractPopWindow(mContext).also { window ->
            window.contentView().N2.layoutManager = GridLayoutManager(mContext, 3)
            window.contentView().N2.adapter = contractAdapter
            window.setOnDismissListener(PopupDismissListener(this))
        }
    }
    //数字键盘弹窗
    private val keyboardWindow by lazy {
        // Built once on first use. d7 and O5/N5 switch it between mode 1 and mode 0 and change its
        // hint before showing it, and inputTarget records which of the two opened it.
        KeyboardEditPopWindow(mContext).also { window ->
            window.setOnDismissListener(DismissListener(this))
            window.setKeypadListener(PriceKeypadListener(this))
        }
    }
    //刷新行情任务
    private val refreshTask = Runnable { refreshPriceDisplay() }
//endregion

    fun onMarketUpdate(item: MarketWsDataBean) {
        // Called for every pushed quote. Items with no data, or arriving before the view exists,
        // are dropped. The pager then gets every remaining quote, other contracts included, and
        // only quotes for the current contract go on to redraw this panel.
        val tick = item.data ?: return
        if (!isViewReady) return
        pagerAdapter.updateMarketData(item)
        if (tick.cd != exchange?.contractCode) return

        // Redraws are throttled to about one per 200 ms. A quote arriving more than 200 ms after
        // the last immediate redraw posts one now; a quicker one cancels any pending redraw and
        // schedules a new one 200 ms out. Example: quotes at 1000, 1050 and 1120 ms redraw at 1000
        // and then once at about 1320. refreshPriceDisplay reads the cache, so the delayed run
        // shows the newest quote.
        if (System.currentTimeMillis() - lastRefreshTime > 200L) {
            lastRefreshTime = System.currentTimeMillis()
            binding.X2.post(refreshTask)
        } else {
            // removeCallbacks matches by Runnable instance, which is why refreshTask is one stored
            // object and not a new lambda on each call.
            binding.X2.removeCallbacks(refreshTask)
            binding.X2.postDelayed(refreshTask, 200L)
        }
    }

    /**
     * Rebuilds the whole panel for the current exchange. It sets the account figures from the last
     * cached account push, the contract title, the aggregated position for this contract and the
     * lots field. When a quote is cached, it also sets the quote rows and price fields. It stops
     * before touching position state when exchange is null or has no AppCache entry.
     */
    @SuppressLint("SetTextI18n")
    override fun updateTradeInfo() {
        MarketDataHolder.getTrade2001()?.data?.let { bean ->
            binding.S2.setText(":${bean.dynamicEquity}")
            binding.W2.setText(":${bean.availableFund}")
            binding.l3.setText(":${bean.riskDegree}%")
        }
        val ex = exchange ?: return
        val bean = AppCache.getExchange(ex.contractCode + ex.isMainConnection) ?: return
        if (bean.isMainConnection == 0) {
            binding.d3.text = bean.contractName
        } else {
            binding.d3.text = bean.productName + getString(R.string.fa)
        }

        // Rows with zero volume are dropped before grouping, so every row in a group has non-zero
        // volume. The filtered list is new, but its row objects are PositionCache's own and are
        // updated below.
        val cached = PositionCache.getPositions().filter { it.volume.toDouble() != 0.0 }.toMutableList()
        val pairs = mutableListOf<Trade3001Bean>()
        // Rows are grouped by contractCode and direction joined with a dash, so the longs and
        // shorts of one contract form two groups. groupBy keeps groups in the order their keys
        // first appear.
        val grouped = cached.groupBy { it.contractCode + "-" + it.direction }.values

        for (group in grouped) {
            var volume = 0
            var occupiedMargin = 0.0
            var floatPnl = 0.0
            var freezeCount = 0
            var systemMargin = 0.0
            var totalCost = BigDecimal.valueOf(0L)

            // Per-group totals. Each row's volume is truncated with toInt before summing; margins
            // and frozen lots are summed as they are.
            for (item in group) {
                volume += item.volume.toInt()
                occupiedMargin += item.contractMargin
                systemMargin += item.systemMargin
                freezeCount += item.frozenVolume
            }

            // Floating profit per row is the price gap times volume times contractMultiple, signed
            // by direction: lp minus tradePrice for "B", otherwise tradePrice minus lp. Example: 2
            // long lots bought at 100 with lp 108 and multiple 10 give 8 × 2 × 10 = 160. Each
            // Double goes through toString into BigDecimal, so the product uses the printed
            // decimal and not the binary fraction.
            for (item in group) {
                val quote = MarketDataManager.getMarketData(item.contractCode)?.data
                if (quote != null) {
                    if ("B" == item.direction) {
                        item.gainLossCalculatePrice = quote.lp - item.tradePrice
                        item.positionGainLoss = BigDecimal(quote.lp.toString())
                            .subtract(BigDecimal(item.tradePrice.toString()))
                            .multiply(BigDecimal(item.volume))
                            .multiply(BigDecimal(item.contractMultiple.toString()))
                            .toDouble()
                    } else {
                        item.gainLossCalculatePrice = item.tradePrice - quote.lp
                        item.positionGainLoss = BigDecimal(item.tradePrice.toString())
                            .subtract(BigDecimal(quote.lp.toString()))
                            .multiply(BigDecimal(item.volume))
                            .multiply(BigDecimal(item.contractMultiple.toString()))
                            .toDouble()
                    }
                }
                // The row's positionGainLoss is added even when no quote is cached; it then holds
                // whatever value the row already had.
                floatPnl += item.positionGainLoss
            }

            for (item in group) {
                totalCost = totalCost.add(
                    BigDecimal(item.tradePrice.toString()).multiply(BigDecimal(item.volume))
                )
            }

            // Volume-weighted entry price: the sum of tradePrice × volume over the group, divided
            // by total volume. Example: 2 lots at 100 and 3 at 110 give (200 + 330) / 5 = 106.
            val averagePrice = totalCost.toDouble() / volume.toDouble()
            // pairs receives what updateValues returns when it is called on the group's first row
            // with the group totals.
            pairs.add(
                group.first().updateValues(
                    volume,
                    occupiedMargin,
                    floatPnl,
                    averagePrice,
                    freezeCount,
                    systemMargin
                )
            )
        }

        // Picks the position that drives the close controls. When showHeldOnly is set, or no row
        // was tapped, it is the first aggregated group of the current contract, so a contract held
        // both long and short yields whichever direction appears first in PositionCache. Only when
        // showHeldOnly is 0 and a row was tapped is the single PositionCache row at selectedIndex
        // used.
        var currentItem: Trade3001Bean? = null
        if (showHeldOnly != 0) {
            for (item in pairs) {
                if (item.contractCode == exchange?.contractCode && item.volume.toDouble() != 0.0) {
                    currentItem = item
                    break
                }
            }
        } else if (selectedIndex == -1) {
            for (item in pairs) {
                if (item.contractCode == exchange?.contractCode && item.volume.toDouble() != 0.0) {
                    currentItem = item
                    break
                }
            }
        } else {
            // selectedIndex is an index into PositionCache's full list, zero-volume rows included,
            // whereas pairs holds only grouped non-zero rows.
            currentItem = PositionCache.getPositions()[selectedIndex]
        }

        // With nothing held, the close price shows R.string.H7, the close label loses its side
        // suffix, and availableVolume falls to 0, so the close handler refuses any lots.
        if (currentItem == null) {
            positionHeld = false
            availableVolume = 0.0
            binding.g3.text = getString(R.string.H7)
            binding.e3.text = getString(R.string.e4)
        } else {
            positionId = currentItem.positionId
            availableVolume = currentItem.volume.toDouble() - currentItem.frozenVolume
            positionHeld = true

            // "B" makes side 1 with the R.string.F0 suffix; any other direction text is treated as
            // side 2 with R.string.W2.
            if ("B" == currentItem.direction) {
                side = 1
                binding.e3.text = getString(R.string.e4) + "(" + getString(R.string.F0) + ")"
            } else {
                side = 2
                binding.e3.text = getString(R.string.e4) + "(" + getString(R.string.W2) + ")"
            }
        }

        // Lots reset to the product default and klineLots mirrors them, which discards any lots
        // typed earlier.
        binding.s3.text = ProductCache.getProduct(exchange?.productCode ?: "").lots.toString()
        klineLots.setLength(0)
        klineLots.append(ProductCache.getProduct(exchange?.productCode ?: "").lots.toString())

        // Without a cached quote for the current contract the method ends here, and the quote rows
        // and price fields keep their earlier text.
        val pe = MarketDataManager.getMarketData(exchange?.contractCode ?: "")?.data ?: return
        val pyl = pe.py
        val sellPrice = pe.ap1.also { binding.o3.text = ToastUtils.formatPrice(it, pyl) }
        binding.p3.text = ToastUtils.formatVolume(pe.as1)
        val buyPrice = pe.bp1.also { binding.K2.text = ToastUtils.formatPrice(it, pyl) }
        binding.L2.text = ToastUtils.formatVolume(pe.bs1)
        val lastPrice = pe.lp.also { binding.X2.text = ToastUtils.formatPrice(it, pyl) }
        binding.Y2.text = ToastUtils.formatVolume(pe.ts)
        this.lastPrice = lastPrice
        this.bidPrice = buyPrice
        this.askPrice = sellPrice
        // Same mapping as in the contract pop-up. priceType is reloaded from AppSettings first, so
        // any value set on the field elsewhere is replaced.
        priceType = AppSettings.getPriceType()

        when (AppSettings.getPriceType()) {
            0 -> {
                binding.h3.setText(getString(R.string.l6))
                binding.N2.text = getString(R.string.l6)
                binding.r3.text = getString(R.string.l6)
                if (positionHeld) {
                    binding.g3.text = getString(R.string.l6)
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
            1 -> {
                binding.h3.setText(getString(R.string.Da))
                binding.N2.text = ToastUtils.formatPrice(lastPrice, pyl)
                binding.r3.text = ToastUtils.formatPrice(lastPrice, pyl)
                if (positionHeld) {
                    binding.g3.text = ToastUtils.formatPrice(lastPrice, pyl)
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
            3 -> {
                binding.h3.setText(getString(R.string.e1))
                binding.N2.text = ToastUtils.formatPrice(sellPrice, pyl)
                binding.r3.text = ToastUtils.formatPrice(buyPrice, pyl)
                if (positionHeld) {
                    if (side == 1) {
                        binding.g3.text = ToastUtils.formatPrice(buyPrice, pyl)
                    } else {
                        binding.g3.text = ToastUtils.formatPrice(sellPrice, pyl)
                    }
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
            4 -> {
                binding.h3.setText(getString(R.string.Y5))
                binding.N2.text = ToastUtils.formatPrice(sellPrice, pyl)
                binding.r3.text = ToastUtils.formatPrice(sellPrice, pyl)
                if (positionHeld) {
                    binding.g3.text = ToastUtils.formatPrice(sellPrice, pyl)
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
            5 -> {
                binding.h3.setText(getString(R.string.u))
                binding.N2.text = ToastUtils.formatPrice(buyPrice, pyl)
                binding.r3.text = ToastUtils.formatPrice(buyPrice, pyl)
                if (positionHeld) {
                    binding.g3.text = ToastUtils.formatPrice(buyPrice, pyl)
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
            6 -> {
                binding.h3.setText(getString(R.string.W))
                binding.N2.text = getString(R.string.W)
                binding.r3.text = getString(R.string.W)
                if (positionHeld) {
                    binding.g3.text = getString(R.string.W)
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
        }
    }

    /**
     * Delegates to the pager adapter's reloadFragments.
     */
    fun refreshPages() {
        pagerAdapter.reloadFragments()
    }

    /**
     * Runs on the UI thread through refreshTask. It redraws the quote rows from the cache and
     * stores lp, bp1 and ap1 in lastPrice, bidPrice and askPrice; placeOrder sends lastPrice for
     * market orders. Modes 0 and 6 show fixed strings and modes 2 and 7 match no branch, so only
     * modes 1, 3, 4 and 5 get their price fields redrawn. h3 is not touched here.
     */
    private fun refreshPriceDisplay() {
        val tick = MarketDataManager.getMarketData(exchange?.contractCode ?: "")?.data
        if (tick == null) return

        val pyl = tick.py
        val sellPrice = tick.ap1.also { sp -> binding.o3.text = ToastUtils.formatPrice(sp, pyl) }
        binding.p3.text = ToastUtils.formatVolume(tick.as1)
        val buyPrice = tick.bp1.also { bp -> binding.K2.text = ToastUtils.formatPrice(bp, pyl) }
        binding.L2.text = ToastUtils.formatVolume(tick.bs1)
        val lastPrice = tick.lp.also { lp -> binding.X2.text = ToastUtils.formatPrice(lp, pyl) }
        binding.Y2.text = ToastUtils.formatVolume(tick.ts)
        this.lastPrice = lastPrice
        this.bidPrice = buyPrice
        askPrice = sellPrice

        // Reads the priceType field rather than AppSettings, so the mode last applied by
        // updateTradeInfo, selectPosition or the contract pop-up is the one used.
        when (priceType) {
            1 -> {
                binding.N2.text = ToastUtils.formatPrice(lastPrice, pyl)
                binding.r3.text = ToastUtils.formatPrice(lastPrice, pyl)
                if (positionHeld) binding.g3.text = ToastUtils.formatPrice(lastPrice, pyl)
            }
            3 -> {
                binding.N2.text = ToastUtils.formatPrice(sellPrice, pyl)
                binding.r3.text = ToastUtils.formatPrice(buyPrice, pyl)
                if (positionHeld) {
                    if (side == 1) {
                        binding.g3.text = ToastUtils.formatPrice(buyPrice, pyl)
                    } else {
                        binding.g3.text = ToastUtils.formatPrice(sellPrice, pyl)
                    }
                }
            }
            4 -> {
                binding.N2.text = ToastUtils.formatPrice(sellPrice, pyl)
                binding.r3.text = ToastUtils.formatPrice(sellPrice, pyl)
                if (positionHeld) binding.g3.text = ToastUtils.formatPrice(sellPrice, pyl)
            }
            5 -> {
                binding.N2.text = ToastUtils.formatPrice(buyPrice, pyl)
                binding.r3.text = ToastUtils.formatPrice(buyPrice, pyl)
                if (positionHeld) binding.g3.text = ToastUtils.formatPrice(buyPrice, pyl)
            }
        }
    }

    override fun getLayoutId(): Int {
        return layoutRes
    }

    /**
     * Returns the same StringBuilder this fragment fills, and lotsBuilder returns it too, so edits
     * made through either change klineLots directly.
     */
    fun getKlineLots(): StringBuilder {
        return klineLots
    }

    val lotsBuilder get() = klineLots

    /**
     * isPositionHeld exposes positionHeld, and tradeDirection exposes inputTarget, not the order
     * field direction.
     */
    val isPositionHeld get() = positionHeld

    val tradeDirection get() = inputTarget

    /**
     * updateTradeInfo runs only once the base class reports isDataLoaded. Before the view exists, only
     * isDataLoaded is cleared and the pager is not told. onResume pushes the exchange to the pager
     * later.
     */
    fun setExchange(bean: ExchangeBean?) {
        // exchange is written before updateTradeInfo so that the rebuild reads the new contract.
        exchange = bean
        if (isDataLoaded) {
            updateTradeInfo()
        }

        if (!isViewReady) {
            isDataLoaded = false
        } else {
            pagerAdapter.updateExchange(bean)
        }
    }

    /**
     * Stores the period and, once the view exists, relabels T2 for the page showing: R.string.Q4
     * for ContractInfoFragment, the period label in parentheses for KlineFragment, and no change
     * for any other page.
     */
    fun setPeriod(period: KlinePeriodBean) {
        this.period = period
        if (!isViewReady) return

        val fragment = childFragmentManager.findFragmentByTag("f" + binding.x3.currentItem)
        if (fragment is ContractInfoFragment) {
            binding.T2.text = getString(R.string.Q4)
        } else if (fragment is KlineFragment) {
            binding.T2.text = "(" + ToastUtils.periodLabel(mContext, this.period) + ")"
        }
    }

    /**
     * All tappable views of the panel share this listener, and the branch is chosen by view id.
     * The r0, T2, T8 and W0 branches move ViewPager2 x3 to pages 0 to 3 and repaint the tab strip.
     * The chosen tab gets drawable K and text color j0, and the others get background i0 and text
     * color I. b6 covers pages 4 and 5.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.r0 -> {
                // A first tap from another page only switches to page 0 and returns. A tap while
                // page 0 is already shown flips showHeldOnly between 1 and 0, relabels V2 and
                // passes the new value to PositionListFragment.
                if (binding.x3.currentItem != 0) {
                    binding.x3.currentItem = 0
                    binding.P2.setBackgroundResource(R.drawable.K)
                    binding.U2.setBackgroundColor(mContext.getColor(R.color.i0))
                    binding.y3.setBackgroundColor(mContext.getColor(R.color.i0))
                    binding.R2.setBackgroundColor(mContext.getColor(R.color.i0))
                    binding.k3.setBackgroundColor(mContext.getColor(R.color.i0))
                    binding.O2.setTextColor(mContext.getColor(R.color.j0))
                    binding.V2.setTextColor(mContext.getColor(R.color.j0))
                    binding.U2.setTextColor(mContext.getColor(R.color.I))
                    binding.y3.setTextColor(mContext.getColor(R.color.I))
                    binding.Q2.setTextColor(mContext.getColor(R.color.I))
                    binding.c3.setTextColor(mContext.getColor(R.color.I))
                    binding.j3.setTextColor(mContext.getColor(R.color.I))
                    binding.T2.setTextColor(mContext.getColor(R.color.I))
                    return
                }

                if (showHeldOnly == 0) {
                    showHeldOnly = 1
                    binding.V2.text = getString(R.string.e2)
                } else {
                    showHeldOnly = 0
                    binding.V2.text = getString(R.string.U3)
                }

                val fragment = childFragmentManager.findFragmentByTag("f" + binding.x3.currentItem)
                if (fragment is PositionListFragment) {
                    fragment.setPositionTypeAndRefresh(showHeldOnly)
                }
            }

            // Always switches to page 1 and repaints. Unlike r0 and W0 it has no second-tap
            // action, and it leaves T2's text as setPeriod or b6 last set it.
            R.id.T2 -> {
                binding.x3.currentItem = 1
                binding.U2.setBackgroundResource(R.drawable.K)
                binding.P2.setBackgroundColor(mContext.getColor(R.color.i0))
                binding.y3.setBackgroundColor(mContext.getColor(R.color.i0))
                binding.R2.setBackgroundColor(mContext.getColor(R.color.i0))
                binding.k3.setBackgroundColor(mContext.getColor(R.color.i0))
                binding.O2.setTextColor(mContext.getColor(R.color.I))
                binding.V2.setTextColor(mContext.getColor(R.color.I))
                binding.U2.setTextColor(mContext.getColor(R.color.j0))
                binding.y3.setTextColor(mContext.getColor(R.color.I))
                binding.Q2.setTextColor(mContext.getColor(R.color.I))
                binding.c3.setTextColor(mContext.getColor(R.color.I))
                binding.j3.setTextColor(mContext.getColor(R.color.I))
                binding.T2.setTextColor(mContext.getColor(R.color.I))
            }

            // Same as the T2 branch, for page 2.
            R.id.T8 -> {
                binding.x3.currentItem = 2
                binding.y3.setBackgroundResource(R.drawable.K)
                binding.P2.setBackgroundColor(mContext.getColor(R.color.i0))
                binding.U2.setBackgroundColor(mContext.getColor(R.color.i0))
                binding.R2.setBackgroundColor(mContext.getColor(R.color.i0))
                binding.k3.setBackgroundColor(mContext.getColor(R.color.i0))
                binding.O2.setTextColor(mContext.getColor(R.color.I))
                binding.V2.setTextColor(mContext.getColor(R.color.I))
                binding.U2.setTextColor(mContext.getColor(R.color.I))
                binding.y3.setTextColor(mContext.getColor(R.color.j0))
                binding.Q2.setTextColor(mContext.getColor(R.color.I))
                binding.c3.setTextColor(mContext.getColor(R.color.I))
                binding.j3.setTextColor(mContext.getColor(R.color.I))
                binding.T2.setTextColor(mContext.getColor(R.color.I))
            }

            // The first click moves to page 3. A repeat click toggles positionTabType between 0 and 1
            // for PositionFragment.
            R.id.W0 -> {
                if (binding.x3.currentItem != 3) {
                    binding.x3.currentItem = 3
                    binding.R2.setBackgroundResource(R.drawable.K)
                    binding.P2.setBackgroundColor(mContext.getColor(R.color.i0))
                    binding.U2.setBackgroundColor(mContext.getColor(R.color.i0))
                    binding.y3.setBackgroundColor(mContext.getColor(R.color.i0))
                    binding.k3.setBackgroundColor(mContext.getColor(R.color.i0))
                    binding.O2.setTextColor(mContext.getColor(R.color.I))
                    binding.V2.setTextColor(mContext.getColor(R.color.I))
                    binding.U2.setTextColor(mContext.getColor(R.color.I))
                    binding.y3.setTextColor(mContext.getColor(R.color.I))
                    binding.Q2.setTextColor(mContext.getColor(R.color.j0))
                    binding.c3.setTextColor(mContext.getColor(R.color.j0))
                    binding.j3.setTextColor(mContext.getColor(R.color.I))
                    binding.T2.setTextColor(mContext.getColor(R.color.I))
                    return
                }

                if (positionTabType == 0) {
                    positionTabType = 1
                    binding.c3.text = getString(R.string.e2)
                } else {
                    positionTabType = 0
                    binding.c3.text = getString(R.string.U3)
                }

                val fragment = childFragmentManager.findFragmentByTag("f" + binding.x3.currentItem)
                if (fragment is PositionFragment) {
                    fragment.setPositionType(positionTabType)
                }
            }

            // Pages 4 and 5 share one tab. From page 4 a tap goes to 5, from 5 back to 4, and from
            // any other page tabToggle picks the start, with 0 meaning page 4. T2 reads
            // R.string.v1 on page 4 and the period label on page 5, and both T2 and j3 take the
            // highlight color.
            R.id.b6 -> {
                if (binding.x3.currentItem == 4) {
                    binding.T2.text = "(" + ToastUtils.periodLabel(mContext, period) + ")"
                    binding.x3.currentItem = 5
                } else if (binding.x3.currentItem == 5) {
                    binding.T2.text = getString(R.string.v1)
                    binding.x3.currentItem = 4
                } else {
                    if (tabToggle == 0) {
                        binding.T2.text = getString(R.string.v1)
                        binding.x3.currentItem = 4
                    } else {
                        binding.T2.text = "(" + ToastUtils.periodLabel(mContext, period) + ")"
                        binding.x3.currentItem = 5
                    }
                }

                binding.k3.setBackgroundResource(R.drawable.K)
                binding.P2.setBackgroundColor(mContext.getColor(R.color.i0))
                binding.U2.setBackgroundColor(mContext.getColor(R.color.i0))
                binding.y3.setBackgroundColor(mContext.getColor(R.color.i0))
                binding.R2.setBackgroundColor(mContext.getColor(R.color.i0))
                binding.O2.setTextColor(mContext.getColor(R.color.I))
                binding.V2.setTextColor(mContext.getColor(R.color.I))
                binding.U2.setTextColor(mContext.getColor(R.color.I))
                binding.y3.setTextColor(mContext.getColor(R.color.I))
                binding.Q2.setTextColor(mContext.getColor(R.color.I))
                binding.c3.setTextColor(mContext.getColor(R.color.I))
                binding.j3.setTextColor(mContext.getColor(R.color.j0))
                binding.T2.setTextColor(mContext.getColor(R.color.j0))
            }

            // Opens the contract picker. The keyboard is closed first so that only one pop-up
            // shows, the adapter list is replaced by the current watch list, and n3 gets drawable
            // G.
            R.id.L6 -> {
                if (keyboardWindow.isShowing()) {
                    keyboardWindow.dismiss()
                }

                contractAdapter.setList(ExchangeListCache.getWatchList())
                orderWindow.show()
                binding.n3.setBackgroundResource(R.drawable.G)
            }

            // Closes the picker if it is open and hands control to
            // FuturesDetailActivity.closeTrade.
            R.id.K6 -> {
                if (orderWindow.isShowing()) {
                    orderWindow.dismiss()
                }
                (activity as FuturesDetailActivity).closeTrade()
            }

            // Lots entry: inputTarget 0, keyboard mode 1 and hint R.string.y6. If the keyboard is
            // already open it stays open and i3's background changes instead; t3 gets drawable G
            // either way.
            R.id.d7 -> {
                inputTarget = 0
                if (orderWindow.isShowing()) {
                    orderWindow.dismiss()
                }

                keyboardWindow.setMode(1)
                keyboardWindow.setHint(getString(R.string.y6))
                if (!keyboardWindow.isShowing()) {
                    keyboardWindow.show()
                } else {
                    binding.i3.setBackgroundResource(R.drawable.c)
                }
                binding.t3.setBackgroundResource(R.drawable.G)
            }

            // Price entry from O5 or N5: inputTarget 1, keyboard mode 0, and a hint built from
            // R.string.x6 with the contract's tickSize. The tickSize comes from AppCache under the
            // contractCode-plus-isMainConnection key. The background swap mirrors d7 with t3 and
            // i3 exchanged.
            R.id.O5, R.id.N5 -> {
                inputTarget = 1
                if (orderWindow.isShowing()) {
                    orderWindow.dismiss()
                }

                val bean = AppCache.getExchange(
                    exchange?.contractCode + exchange?.isMainConnection
                )
                keyboardWindow.setHint(getString(R.string.x6, bean?.tickSize))
                keyboardWindow.setMode(0)
                if (!keyboardWindow.isShowing()) {
                    keyboardWindow.show()
                } else {
                    binding.t3.setBackgroundResource(R.drawable.c)
                }
                binding.i3.setBackgroundResource(R.drawable.G)
            }

            // Buy to open. After the h3 and s3 checks it sets orderType 1, direction 1 and
            // openOffset 1, and works out orderPrice for the current price mode. It then writes
            // the confirmation text, checks typed prices against the tick grid, and either shows
            // the confirm dialog or calls placeOrder at once.
            R.id.i0 -> {
                // The order is refused when the price text is empty or parses to zero, so "0.00"
                // is refused, or when a typed price (type 7) is no number. Otherwise non-numeric
                // text, such as a price-mode label, passes this check.
                if (binding.h3.text.toString().isEmpty() ||
                    (priceType == 7 && binding.h3.text.toString().toDoubleOrNull() == null) ||
                    (binding.h3.text.toString().toDoubleOrNull() != null && binding.h3.text.toString().toDouble() == 0.0)
                ) {
                    ToastUtils.showToast(getString(R.string.V4))
                    return
                }
                // Only empty text or the exact text 0 is refused here. The buy and sell handlers
                // do not compare lots with availableVolume; only the close handler does.
                if (binding.s3.text.isEmpty() || binding.s3.text.toString() == "0") {
                    ToastUtils.showToast(getString(R.string.T4))
                    return
                }

                orderType = 1
                direction = 1
                openOffset = 1

                // Stop-profit and stop-loss parts are added to the confirmation text only when the
                // product enables them and each value is non-zero, each part led by a comma.
                // Example: stopProfit 30 with stopLoss 0 appends only the R.string.Wa label with
                // 30.
                val builder = StringBuilder()
                val product = ProductCache.getProduct(exchange?.productCode ?: "")
                if (product.stopProfitLossOrder) {
                    if (product.stopProfit != 0) {
                        builder.append("," + getString(R.string.Wa) + ":" + product.stopProfit)
                    }
                    if (product.stopLoss != 0) {
                        builder.append("," + getString(R.string.qa) + ":" + product.stopLoss)
                    }
                }

                // When exchange is null the handler ends here, after orderType, direction and
                // openOffset were already changed but before anything is sent.
                val bean = exchange ?: return
                // orderPrice per mode. Mode 0 leaves it unchanged and shows R.string.l6, because
                // placeOrder sends lastPrice for mode 0. Modes 1, 3, 4, 5 and 7 parse the text in
                // N2. Modes 2 and 6 compute it from the cached quote.
                when (priceType) {
                    0 -> defaultWindow.setContent(getString(R.string.V7), bean.contractName + "，" + getString(R.string.l6) + "，" + getString(R.string.R3) + "，" + binding.s3.text + builder)
                    1 -> {
                        orderPrice = binding.N2.text.toString().toDouble()
                        defaultWindow.setContent(getString(R.string.V7), bean.contractName + "，" + orderPrice + "，" + getString(R.string.R3) + "，" + binding.s3.text + builder)
                    }
                    2 -> {
                        val tick = MarketDataManager.getMarketData(bean.contractCode ?: "")?.data
                        if (tick != null) {
                            // Mode 2 buys one tick above bp1, formatted with py and parsed back,
                            // so orderPrice equals the formatted text. Example: bp1 3499 with
                            // tickSize 1 gives 3500. Without a cached quote, orderPrice keeps its
                            // previous value.
                            orderPrice = (tick.bp1 + (exchange?.tickSize?.toDouble() ?: 0.0))
                                .let { ToastUtils.formatPrice(it, tick.py) }
                                .toDouble()
                        }
                        defaultWindow.setContent(getString(R.string.V7), bean.contractName + "，" + orderPrice + "，" + getString(R.string.R3) + "，" + binding.s3.text + builder)
                    }
                    3, 4, 5, 7 -> {
                        orderPrice = binding.N2.text.toString().toDouble()
                        defaultWindow.setContent(getString(R.string.V7), bean.contractName + "，" + orderPrice + "，" + getString(R.string.R3) + "，" + binding.s3.text + builder)
                    }
                    6 -> {
                        val over = ProductCache.getProduct(bean.productCode ?: "").overPrice
                        val tick = MarketDataManager.getMarketData(exchange?.contractCode ?: "")?.data
                        if (tick != null) {
                            // Mode 6 adds overPrice ticks to lp in BigDecimal. Example: lp 3500,
                            // tickSize 0.5 and overPrice 4 give 3500 + 0.5 × 4 = 3502.
                            orderPrice = BigDecimal(tick.lp.toString())
                                .add(
                                    exchange?.tickSize?.let {
                                        BigDecimal(it).multiply(BigDecimal.valueOf(over.toLong()))
                                    }
                                )
                                .toDouble()
                        }
                        defaultWindow.setContent(getString(R.string.V7), bean.contractName + "," + orderPrice + "," + getString(R.string.R3) + "," + binding.s3.text + builder)
                    }
                }

                // A typed price (mode 7) must sit on the tick grid, so the price modulo tickSize
                // must be zero. compareTo is used because BigDecimal.equals also compares scale,
                // and a remainder of 0.0 is not equal to ZERO under equals. Example: with tickSize
                // 0.5, 3500.5 passes and 3500.3 is refused with remainder 0.3.
                if (priceType == 7) {
                    val ex = exchange
                    if (ex != null) {
                        val tick = BigDecimal(ex.tickSize)
                        val price = BigDecimal(orderPrice.toString())
                        if (price.remainder(tick).compareTo(BigDecimal.ZERO) != 0) {
                            ToastUtils.showToast(getString(R.string.V4) + ex.tickSize + getString(R.string.H0))
                            return
                        }
                    }
                }

                // AppSettings.isOrderConfirm decides between showing the filled-in dialog, whose
                // confirm button calls placeOrder, and sending at once.
                if (AppSettings.isOrderConfirm()) defaultWindow.show() else placeOrder()
            }

            // Sell to open. Same checks and flow as the buy handler, with orderType 2 and
            // direction 2, prices from r3 instead of N2, and R.string.A3 in place of R.string.R3
            // in the confirmation.
            R.id.Q6 -> {
                if (binding.h3.text.toString().isEmpty() ||
                    (priceType == 7 && binding.h3.text.toString().toDoubleOrNull() == null) ||
                    (binding.h3.text.toString().toDoubleOrNull() != null && binding.h3.text.toString().toDouble() == 0.0)
                ) {
                    ToastUtils.showToast(getString(R.string.V4))
                    return
                }
                if (binding.s3.text.isEmpty() || binding.s3.text.toString() == "0") {
                    ToastUtils.showToast(getString(R.string.T4))
                    return
                }

                orderType = 2
                direction = 2
                openOffset = 1

                val builder = StringBuilder()
                val product = ProductCache.getProduct(exchange?.productCode ?: "")
                if (product.stopProfitLossOrder) {
                    if (product.stopProfit != 0) {
                        builder.append("," + getString(R.string.Wa) + ":" + product.stopProfit)
                    }
                    if (product.stopLoss != 0) {
                        builder.append("," + getString(R.string.qa) + ":" + product.stopLoss)
                    }
                }

                val bean = exchange ?: return
                when (priceType) {
                    0 -> defaultWindow.setContent(getString(R.string.V7), bean.contractName + "，" + getString(R.string.l6) + "，" + getString(R.string.A3) + "，" + binding.s3.text + builder)
                    1 -> {
                        orderPrice = binding.r3.text.toString().toDouble()
                        defaultWindow.setContent(getString(R.string.V7), bean.contractName + "，" + orderPrice + "，" + getString(R.string.A3) + "，" + binding.s3.text + builder)
                    }
                    2 -> {
                        val tick = MarketDataManager.getMarketData(bean.contractCode ?: "")?.data
                        if (tick != null) {
                            // Mode 2 sells one tick below ap1. Example: ap1 3501 with tickSize 1
                            // gives 3500, again parsed back from the formatted text.
                            orderPrice = (tick.ap1 - (exchange?.tickSize?.toDouble() ?: 0.0))
                                .let { ToastUtils.formatPrice(it, tick.py) }
                                .toDouble()
                        }
                        defaultWindow.setContent(getString(R.string.V7), bean.contractName + "，" + orderPrice + "，" + getString(R.string.A3) + "，" + binding.s3.text + builder)
                    }
                    3, 4, 5, 7 -> {
                        orderPrice = binding.r3.text.toString().toDouble()
                        defaultWindow.setContent(getString(R.string.V7), bean.contractName + "，" + orderPrice + "，" + getString(R.string.A3) + "，" + binding.s3.text + builder)
                    }
                    6 -> {
                        val over = ProductCache.getProduct(bean.productCode ?: "").overPrice
                        val tick = MarketDataManager.getMarketData(exchange?.contractCode ?: "")?.data
                        if (tick != null) {
                            // Mode 6 subtracts overPrice ticks from lp, mirroring the buy side.
                            // Example: lp 3500, tickSize 0.5 and overPrice 4 give 3498.
                            orderPrice = BigDecimal(tick.lp.toString())
                                .subtract(
                                    exchange?.tickSize?.let {
                                        BigDecimal(it).multiply(BigDecimal.valueOf(over.toLong()))
                                    }
                                )
                                .toDouble()
                        }
                        defaultWindow.setContent(getString(R.string.V7), bean.contractName + "," + orderPrice + "," + getString(R.string.A3) + "," + binding.s3.text + builder)
                    }
                }

                if (priceType == 7) {
                    val ex = exchange
                    if (ex != null) {
                        val tick = BigDecimal(ex.tickSize)
                        val price = BigDecimal(orderPrice.toString())
                        if (price.remainder(tick).compareTo(BigDecimal.ZERO) != 0) {
                            ToastUtils.showToast(getString(R.string.V4) + ex.tickSize + getString(R.string.H0))
                            return
                        }
                    }
                }

                if (AppSettings.isOrderConfirm()) defaultWindow.show() else placeOrder()
            }

            // Close. Besides the shared price check, it refuses empty lots, the text 0, and lots
            // parsed with toInt above availableVolume truncated to an integer. For example, 3
            // closable lots refuse an s3 of 4. No stop-profit or stop-loss text is added to a
            // close.
            R.id.E5 -> {
                if (binding.h3.text.toString().isEmpty() ||
                    (priceType == 7 && binding.h3.text.toString().toDoubleOrNull() == null) ||
                    (binding.h3.text.toString().toDoubleOrNull() != null && binding.h3.text.toString().toDouble() == 0.0)
                ) {
                    ToastUtils.showToast(getString(R.string.V4))
                    return
                }
                if (binding.s3.text.isEmpty()) {
                    ToastUtils.showToast(getString(R.string.T4))
                    return
                }
                if (binding.s3.text.toString() == "0") {
                    ToastUtils.showToast(getString(R.string.T4))
                    return
                }
                if (binding.s3.text.toString().toInt() > availableVolume.toInt()) {
                    ToastUtils.showToast(getString(R.string.W5))
                    return
                }

                orderType = 3
                // A close trades against the held side: a long (side 1) is closed with direction 2
                // and anything else with direction 1, and openOffset 2 marks the close.
                direction = if (side == 1) 2 else 1
                openOffset = 2

                val bean = exchange ?: return
                // Modes 1, 3, 4, 5 and 7 parse r3. Modes 2 and 6 both move overPrice ticks away
                // from lp: a long subtracts and a short adds. Example: lp 3500, tickSize 1 and
                // overPrice 3 give 3497 for a long and 3503 for a short.
                when (priceType) {
                    0 -> defaultWindow.setContent(getString(R.string.V7), bean.contractName + "，" + getString(R.string.l6) + "，" + getString(R.string.e4) + "，" + binding.s3.text)
                    1 -> {
                        orderPrice = binding.r3.text.toString().toDouble()
                        defaultWindow.setContent(getString(R.string.V7), bean.contractName + "，" + orderPrice + "，" + getString(R.string.e4) + "，" + binding.s3.text)
                    }
                    2 -> {
                        val over = ProductCache.getProduct(bean.productCode ?: "").overPrice
                        if (side == 1) {
                            val tick = MarketDataManager.getMarketData(exchange?.contractCode ?: "")?.data
                            if (tick != null) {
                                orderPrice = BigDecimal(tick.lp.toString())
                                    .subtract(
                                        exchange?.tickSize?.let {
                                            BigDecimal(it).multiply(BigDecimal.valueOf(over.toLong()))
                                        }
                                    )
                                    .toDouble()
                            }
                        } else {
                            val tick = MarketDataManager.getMarketData(exchange?.contractCode ?: "")?.data
                            if (tick != null) {
                                orderPrice = BigDecimal(tick.lp.toString())
                                    .add(
                                        exchange?.tickSize?.let {
                                            BigDecimal(it).multiply(BigDecimal.valueOf(over.toLong()))
                                        }
                                    )
                                    .toDouble()
                            }
                        }
                        defaultWindow.setContent(getString(R.string.V7), bean.contractName + "," + orderPrice + "," + getString(R.string.e4) + "," + binding.s3.text)
                    }
                    3, 4, 5, 7 -> {
                        orderPrice = binding.r3.text.toString().toDouble()
                        defaultWindow.setContent(getString(R.string.V7), bean.contractName + "，" + orderPrice + "，" + getString(R.string.e4) + "，" + binding.s3.text)
                    }
                    6 -> {
                        val over = ProductCache.getProduct(bean.productCode ?: "").overPrice
                        if (side == 1) {
                            val tick = MarketDataManager.getMarketData(exchange?.contractCode ?: "")?.data
                            if (tick != null) {
                                orderPrice = BigDecimal(tick.lp.toString())
                                    .subtract(
                                        exchange?.tickSize?.let {
                                            BigDecimal(it).multiply(BigDecimal.valueOf(over.toLong()))
                                        }
                                    )
                                    .toDouble()
                            }
                        } else {
                            val tick = MarketDataManager.getMarketData(exchange?.contractCode ?: "")?.data
                            if (tick != null) {
                                orderPrice = BigDecimal(tick.lp.toString())
                                    .add(
                                        exchange?.tickSize?.let {
                                            BigDecimal(it).multiply(BigDecimal.valueOf(over.toLong()))
                                        }
                                    )
                                    .toDouble()
                            }
                        }
                        defaultWindow.setContent(getString(R.string.V7), bean.contractName + "," + orderPrice + "," + getString(R.string.e4) + "," + binding.s3.text)
                    }
                }

                if (priceType == 7) {
                    val ex = exchange
                    if (ex != null) {
                        val tick = BigDecimal(ex.tickSize)
                        val price = BigDecimal(orderPrice.toString())
                        if (price.remainder(tick).compareTo(BigDecimal.ZERO) != 0) {
                            ToastUtils.showToast(getString(R.string.V4) + ex.tickSize + getString(R.string.H0))
                            return
                        }
                    }
                }

                if (AppSettings.isOrderConfirm()) defaultWindow.show() else placeOrder()
            }
        }
    }

    /**
     * Sets up ViewPager2 x3 with the six-page adapter, wires the shared click listener, keeps h3's
     * cursor at the end, and loads the starting period from LoginCache.
     */
    override fun initView() {
        // ViewPager2 holds its pages in an inner RecyclerView at child 0; its overscroll effect is
        // switched off.
        val recyclerView = binding.x3.getChildAt(0)
        if (recyclerView is RecyclerView) {
            recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        }

        // Swiping is disabled, so pages change only through the tab branches in onClick.
        binding.x3.isUserInputEnabled = false
        binding.x3.adapter = pagerAdapter
        binding.x3.currentItem = 0
        // With six pages, a limit of 5 keeps every page alive on either side of the current one,
        // so switching tabs does not recreate them.
        binding.x3.offscreenPageLimit = 5

        binding.P2.setOnClickListener(this)
        binding.U2.setOnClickListener(this)
        binding.y3.setOnClickListener(this)
        binding.R2.setOnClickListener(this)
        binding.k3.setOnClickListener(this)
        binding.n3.setOnClickListener(this)
        binding.m3.setOnClickListener(this)
        binding.t3.setOnClickListener(this)
        binding.i3.setOnClickListener(this)
        binding.M2.setOnClickListener(this)
        binding.q3.setOnClickListener(this)
        binding.f3.setOnClickListener(this)
        binding.h3.setOnClickListener(this)

        // After each edit the cursor moves to the end of h3, including after the setText calls
        // made by the price-mode code.
        binding.h3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.h3.setSelection(s?.length ?: 0)
            }
        })

        // period starts from LoginCache; setPeriod replaces it later, and b6 and setPeriod use it
        // for T2's label.
        period = LoginCache.getKlinePeriod()
    }

    override fun onStatusChanged(status: Int) {
        // 空实现
    }

    /**
     * On each resume the position list page reloads if it is showing. s3 and klineLots reset to
     * the product's default lots, discarding typed lots, and the pager is handed exchange again.
     */
    override fun onResume() {
        super.onResume()
        val fragment = childFragmentManager.findFragmentByTag("f" + binding.x3.currentItem)
        if (fragment is PositionListFragment) {
            fragment.refreshByPositionType()
        }

        binding.s3.text = ProductCache.getProduct(exchange?.productCode ?: "").lots.toString()
        klineLots.setLength(0)
        klineLots.append(ProductCache.getProduct(exchange?.productCode ?: "").lots.toString())
        pagerAdapter.updateExchange(exchange)
    }

    /**
     * Account push handler, delivered on the main thread by EventBus; a null event or bean changes
     * nothing. It writes the same three fields as the top of updateTradeInfo, but from the event
     * instead of MarketDataHolder.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun actionTrade2001(event: Trade2001WsEvent?) {
        event?.webSocketBean?.let { bean ->
            binding.S2.text = ":" + bean.dynamicEquity
            binding.W2.text = ":" + bean.availableFund
            binding.l3.text = ":" + bean.riskDegree + "%"
        }
    }

    /**
     * Position push handler. The event's content is read only for the null check; all figures come
     * from PositionCache and the quote cache. It rebuilds the groups as updateTradeInfo does,
     * picks the current position, refreshes the close side and close price, and resets the lots.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun actionTrade3001(event: Trade3001WsEvent?) {
        if (event?.webSocketBean == null) return

        // Same aggregation as updateTradeInfo; the profit fields are written onto PositionCache's
        // own row objects.
        val cached = PositionCache.getPositions().filter { it.volume.toDouble() != 0.0 }.toMutableList()
        val pairs = mutableListOf<Trade3001Bean>()
        val grouped = cached.groupBy { it.contractCode + "-" + it.direction }.values

        for (group in grouped) {
            var volume = 0
            var occupiedMargin = 0.0
            var floatPnl = 0.0
            var freezeCount = 0
            var systemMargin = 0.0
            var totalCost = BigDecimal.valueOf(0L)

            for (item in group) {
                volume += item.volume.toInt()
                occupiedMargin += item.contractMargin
                systemMargin += item.systemMargin
                freezeCount += item.frozenVolume
            }

            for (item in group) {
                val quote = MarketDataManager.getMarketData(item.contractCode)?.data
                if (quote != null) {
                    if ("B" == item.direction) {
                        item.gainLossCalculatePrice = quote.lp - item.tradePrice
                        item.positionGainLoss = BigDecimal(quote.lp.toString())
                            .subtract(BigDecimal(item.tradePrice.toString()))
                            .multiply(BigDecimal(item.volume))
                            .multiply(BigDecimal(item.contractMultiple.toString()))
                            .toDouble()
                    } else {
                        item.gainLossCalculatePrice = item.tradePrice - quote.lp
                        item.positionGainLoss = BigDecimal(item.tradePrice.toString())
                            .subtract(BigDecimal(quote.lp.toString()))
                            .multiply(BigDecimal(item.volume))
                            .multiply(BigDecimal(item.contractMultiple.toString()))
                            .toDouble()
                    }
                }
                floatPnl += item.positionGainLoss
            }

            for (item in group) {
                totalCost = totalCost.add(
                    BigDecimal(item.tradePrice.toString()).multiply(BigDecimal(item.volume))
                )
            }

            val averagePrice = totalCost.toDouble() / volume.toDouble()
            pairs.add(
                group.first().updateValues(
                    volume,
                    occupiedMargin,
                    floatPnl,
                    averagePrice,
                    freezeCount,
                    systemMargin
                )
            )
        }

        // A push that moves the tapped position off its row drops the selection before the row
        // is read.
        if (PositionCache.getPositions().getOrNull(selectedIndex)?.positionId != positionId) selectedIndex = -1
        // Selection follows the same three cases as updateTradeInfo. By this point selectedIndex
        // is either -1 or still on the tapped position's row.
        var currentItem: Trade3001Bean? = null
        if (showHeldOnly != 0) {
            for (item in pairs) {
                if (item.contractCode == exchange?.contractCode && item.volume.toDouble() != 0.0) {
                    currentItem = item
                    break
                }
            }
        } else if (selectedIndex == -1) {
            for (item in pairs) {
                if (item.contractCode == exchange?.contractCode && item.volume.toDouble() != 0.0) {
                    currentItem = item
                    break
                }
            }
        } else {
            currentItem = PositionCache.getPositions()[selectedIndex]
        }

        if (currentItem == null) {
            positionHeld = false
            availableVolume = 0.0
            binding.g3.text = getString(R.string.H7)
            binding.e3.text = getString(R.string.e4)
        } else {
            positionId = currentItem.positionId
            availableVolume = currentItem.volume.toDouble() - currentItem.frozenVolume
            positionHeld = true

            if ("B" == currentItem.direction) {
                side = 1
                binding.e3.text = getString(R.string.e4) + "(" + getString(R.string.F0) + ")"
            } else {
                side = 2
                binding.e3.text = getString(R.string.e4) + "(" + getString(R.string.W2) + ")"
            }

            // Quote rows and g3 are redrawn only while a position is held and a quote is cached;
            // N2, r3 and h3 are left as they are.
            val pe = MarketDataManager.getMarketData(exchange?.contractCode ?: "")?.data
            if (pe != null) {
                val pyl = pe.py
                val sellPrice = pe.ap1.also { binding.o3.text = ToastUtils.formatPrice(it, pyl) }
                binding.p3.text = ToastUtils.formatVolume(pe.as1)
                val buyPrice = pe.bp1.also { binding.K2.text = ToastUtils.formatPrice(it, pyl) }
                binding.L2.text = ToastUtils.formatVolume(pe.bs1)
                val lastPrice = pe.lp.also { binding.X2.text = ToastUtils.formatPrice(it, pyl) }
                binding.Y2.text = ToastUtils.formatVolume(pe.ts)
                this.lastPrice = lastPrice
                this.bidPrice = buyPrice
                this.askPrice = sellPrice

                when (priceType) {
                    0 -> binding.g3.text = getString(R.string.l6)
                    1 -> binding.g3.text = ToastUtils.formatPrice(lastPrice, pyl)
                    3 -> {
                        if (side == 1) {
                            binding.g3.text = ToastUtils.formatPrice(buyPrice, pyl)
                        } else {
                            binding.g3.text = ToastUtils.formatPrice(sellPrice, pyl)
                        }
                    }
                    4 -> binding.g3.text = ToastUtils.formatPrice(sellPrice, pyl)
                    5 -> binding.g3.text = ToastUtils.formatPrice(buyPrice, pyl)
                    6 -> binding.g3.text = getString(R.string.W)
                    // Mode 7 copies whatever N2 holds into g3, so the close price shows the typed
                    // price. Mode 2 matches no branch.
                    7 -> binding.g3.text = binding.N2.text.toString()
                }
            }
        }

        // Every push resets s3 and klineLots to the product's default lots, replacing lots typed
        // before the push.
        binding.s3.text = ProductCache.getProduct(exchange?.productCode ?: "").lots.toString()
        klineLots.setLength(0)
        klineLots.append(ProductCache.getProduct(exchange?.productCode ?: "").lots.toString())
    }

    /**
     * Takes the index of a tapped position row, or -1 to clear the selection, which returns right
     * after being stored. The index refers to PositionCache when showHeldOnly is 0 and to
     * MarketDataHolder.positions otherwise. For a row it switches the title, position state and
     * lots to that row, tells the current info or K-line page and FuturesDetailActivity about the
     * contract, and then redraws the quotes.
     */
    fun selectPosition(position: Int) {
        selectedIndex = position
        if (position == -1) return

        val exchangeBean: ExchangeBean?
        if (showHeldOnly == 0) {
            val item = PositionCache.getPositions()[position]
            // The key always ends in 0, so the non-main-connection entry of the row's contract is
            // used.
            exchangeBean = AppCache.getExchange(item.contractCode + "0")
            binding.d3.text = exchangeBean?.contractName
            positionId = item.positionId
            availableVolume = item.volume.toDouble() - item.frozenVolume
            positionHeld = true

            if ("B" == item.direction) {
                side = 1
                binding.e3.text = getString(R.string.e4) + "(" + getString(R.string.F0) + ")"
            } else {
                side = 2
                binding.e3.text = getString(R.string.e4) + "(" + getString(R.string.W2) + ")"
            }

            // Lots default to the whole closable amount: 5 lots with 2 frozen put 3 in s3 and
            // klineLots.
            binding.s3.text = ToastUtils.formatVolume(item.volume.toDouble() - item.frozenVolume)
            klineLots.setLength(0)
            klineLots.append(ToastUtils.formatVolume(item.volume.toDouble() - item.frozenVolume))

            val fragment = childFragmentManager.findFragmentByTag("f" + binding.x3.currentItem)
            if (fragment is ContractInfoFragment) {
                fragment.setExchange(exchangeBean)
            } else if (fragment is KlineFragment) {
                fragment.setExchange(exchangeBean)
            }
            (activity as FuturesDetailActivity).changeContract(exchangeBean)
        } else {
            // positions may be null. The title still changes, but the position state and lots then
            // keep their earlier values.
            val item = MarketDataHolder.positions?.get(position)
            exchangeBean = AppCache.getExchange(item?.contractCode + "0")
            binding.d3.text = exchangeBean?.contractName

            if (item != null) {
                positionId = item.positionId
                availableVolume = item.volume.toDouble() - item.frozenVolume
                positionHeld = true

                if ("B" == item.direction) {
                    side = 1
                    binding.e3.text = getString(R.string.e4) + "(" + getString(R.string.F0) + ")"
                } else {
                    side = 2
                    binding.e3.text = getString(R.string.e4) + "(" + getString(R.string.W2) + ")"
                }

                binding.s3.text = ToastUtils.formatVolume(item.volume.toDouble() - item.frozenVolume)
                klineLots.setLength(0)
                klineLots.append(ToastUtils.formatVolume(item.volume.toDouble() - item.frozenVolume))
            }

            val fragment = childFragmentManager.findFragmentByTag("f" + binding.x3.currentItem)
            if (fragment is ContractInfoFragment) {
                fragment.setExchange(exchangeBean)
            } else if (fragment is KlineFragment) {
                fragment.setExchange(exchangeBean)
            }
            (activity as FuturesDetailActivity).changeContract(exchangeBean)
        }

        // Quotes are read for exchange, which this method does not change, so they belong to the
        // contract last passed to setExchange.
        val pe = MarketDataManager.getMarketData(exchange?.contractCode ?: "")?.data ?: return
        val pyl = pe.py
        val sellPrice = pe.ap1.also { binding.o3.text = ToastUtils.formatPrice(it, pyl) }
        binding.p3.text = ToastUtils.formatVolume(pe.as1)
        val buyPrice = pe.bp1.also { binding.K2.text = ToastUtils.formatPrice(it, pyl) }
        binding.L2.text = ToastUtils.formatVolume(pe.bs1)
        val lastPrice = pe.lp.also { binding.X2.text = ToastUtils.formatPrice(it, pyl) }
        binding.Y2.text = ToastUtils.formatVolume(pe.ts)
        this.lastPrice = lastPrice
        this.bidPrice = buyPrice
        this.askPrice = sellPrice

        // Uses the stored priceType without reloading AppSettings. It also handles mode 7, copying
        // N2's text to g3 when a position is held.
        when (priceType) {
            0 -> {
                binding.h3.setText(getString(R.string.l6))
                binding.N2.text = getString(R.string.l6)
                binding.r3.text = getString(R.string.l6)
                if (positionHeld) {
                    binding.g3.text = getString(R.string.l6)
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
            1 -> {
                binding.h3.setText(getString(R.string.Da))
                binding.N2.text = ToastUtils.formatPrice(lastPrice, pyl)
                binding.r3.text = ToastUtils.formatPrice(lastPrice, pyl)
                if (positionHeld) {
                    binding.g3.text = ToastUtils.formatPrice(lastPrice, pyl)
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
            3 -> {
                binding.h3.setText(getString(R.string.e1))
                binding.N2.text = ToastUtils.formatPrice(sellPrice, pyl)
                binding.r3.text = ToastUtils.formatPrice(buyPrice, pyl)
                if (positionHeld) {
                    if (side == 1) {
                        binding.g3.text = ToastUtils.formatPrice(buyPrice, pyl)
                    } else {
                        binding.g3.text = ToastUtils.formatPrice(sellPrice, pyl)
                    }
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
            4 -> {
                binding.h3.setText(getString(R.string.Y5))
                binding.N2.text = ToastUtils.formatPrice(sellPrice, pyl)
                binding.r3.text = ToastUtils.formatPrice(sellPrice, pyl)
                if (positionHeld) {
                    binding.g3.text = ToastUtils.formatPrice(sellPrice, pyl)
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
            5 -> {
                binding.h3.setText(getString(R.string.u))
                binding.N2.text = ToastUtils.formatPrice(buyPrice, pyl)
                binding.r3.text = ToastUtils.formatPrice(buyPrice, pyl)
                if (positionHeld) {
                    binding.g3.text = ToastUtils.formatPrice(buyPrice, pyl)
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
            6 -> {
                binding.h3.setText(getString(R.string.W))
                binding.N2.text = getString(R.string.W)
                binding.r3.text = getString(R.string.W)
                if (positionHeld) {
                    binding.g3.text = getString(R.string.W)
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
            7 -> {
                if (positionHeld) {
                    binding.g3.text = binding.N2.text.toString()
                } else {
                    binding.g3.text = getString(R.string.H7)
                }
            }
        }
    }

    /**
     * Sends the order prepared by the last buy, sell or close tap, adds the contract to the watch
     * list when it is missing, and writes a local log entry. It reads direction, openOffset,
     * orderPrice and priceType from the fields and the lots from s3 at send time, so an onClick
     * order tap must have set them first.
     */
    fun placeOrder() {
        defaultWindow.dismiss()

        val params = JSONObject()
        params.put("contractId", exchange?.contractId)
        // direction 1 goes out as "B" and any other value as "S". priceType 0 goes out as "M" and
        // every other mode as "L".
        params.put("direction", if (direction == 1) "B" else "S")
        params.put("openOffset", openOffset)
        params.put("priceType", if (priceType == 0) "M" else "L")
        params.put("userId", LoginCache.getUser()?.userId)
        params.put("volume", binding.s3.text.toString())
        // A market order carries lastPrice, the latest lp stored by the redraw code at the moment
        // this runs; every other mode carries orderPrice.
        params.put("price", if (priceType == 0) lastPrice else orderPrice)

        val product = ProductCache.getProduct(exchange?.productCode ?: "")
        // When the product enables stop orders, the stop points are sent with flag 1; otherwise
        // all three values are 0.
        if (product.stopProfitLossOrder) {
            params.put("stopLossPoint", ProductCache.getProduct(exchange?.productCode ?: "").stopLoss)
            params.put("stopProfitLoss", 1)
            params.put("stopProfitPoint", ProductCache.getProduct(exchange?.productCode ?: "").stopProfit)
        } else {
            params.put("stopLossPoint", 0)
            params.put("stopProfitLoss", 0)
            params.put("stopProfitPoint", 0)
        }

        // Nothing here waits for a reply; the watch-list check and the log below run as soon as
        // send returns.
        TradeWebSocketClient.getInstance().send("2500", params, "2")

        // A watch-list entry matches only when both contractCode and isMainConnection equal those
        // of the current exchange. A null watch list counts as empty, so the contract is then
        // always queried.
        val items = ExchangeListCache.getWatchList()
        var matched = false
        for (item in items ?: emptyList<ExchangeBean>()) {
            if (item.contractCode != exchange?.contractCode) continue
            val target = exchange
            if (target != null && item.isMainConnection == target.isMainConnection) {
                matched = true
                break
            }
        }
        if (!matched) {
            queryOptionalContract()
        }

        // Log type 3 marks an order with stop settings and type 2 one without. The same product
        // flag picks the content string and whether stop values are logged.
        val logType = if (ProductCache.getProduct(exchange?.productCode ?: "").stopProfitLossOrder) 3 else 2
        val logBean = TradeLogBean.LogBean(logType)
        logBean.account = LoginCache.getAccount()
        logBean.openOffset = openOffset
        logBean.priceType = if (priceType == 0) {
            getString(R.string.l6)
        } else {
            getString(R.string.B8)
        }
        // Market orders log price 0, and other modes log orderPrice as text. The price-type label
        // is R.string.l6 for mode 0 and R.string.B8 for all others.
        logBean.tradePrice = if (priceType == 0) "0" else orderPrice.toString()
        logBean.direction = if (direction == 1) {
            getString(R.string.R3)
        } else {
            getString(R.string.A3)
        }
        logBean.exchangeId = exchange?.exchangeId ?: ""
        logBean.contractCode = exchange?.contractCode ?: ""
        logBean.volume = binding.s3.text.toString()
        logBean.conditionType = getString(R.string.d1)

        if (ProductCache.getProduct(exchange?.productCode ?: "").stopProfitLossOrder) {
            logBean.content = getString(R.string.fb)
            logBean.stopLoss = ProductCache.getProduct(exchange?.productCode ?: "").stopLoss.toString()
            logBean.stopProfit = ProductCache.getProduct(exchange?.productCode ?: "").stopProfit.toString()
        } else {
            logBean.content = getString(R.string.n8)
        }
        logBean.time = DateTimeUtils.getCurrentTime()

        // The entry is stored under the current account, keyed by today's date from DateTimeUtils.
        val timeKey = DateTimeUtils.getCurrentDate()
        TradeLogCache.addLog(
            LoginCache.getAccount(),
            TradeLogBean(timeKey, logBean)
        )
    }

    /**
     * Asks for the current contract to be added to the optional list. A main-connection contract
     * is sent by productCode with flag 1, any other by contractCode with flag 0. The coroutine
     * runs in the fragment's lifecycleScope, so it is cancelled when the fragment is destroyed.
     */
    private fun queryOptionalContract() {
        val params = JSONObject()
        params.put("contractId", if (exchange?.isMainConnection == 1) exchange?.productCode else exchange?.contractCode)
        params.put("isMainConnection", if (exchange?.isMainConnection == 1) 1 else 0)
        lifecycleScope.launch(Dispatchers.IO) {
            val context = mContext
            val result = withContext(Dispatchers.IO) {
                ExchangeRequest(params, context)
            }
            // Only errorCode 0 counts as success. The cached ExchangeBean is then looked up from
            // exchange as it stands when the reply arrives, marked option, and
            // OptionalSuccessEvent is posted to subscribers.
            if (result.errorCode == 0) {
                val latest = AppCache.getExchange(exchange?.contractCode + exchange?.isMainConnection)
                latest?.option = true
                EventBus.getDefault().post(OptionalSuccessEvent())
            }
        }
    }
}

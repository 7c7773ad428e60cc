/*
 * Handles keypad events for a TradeFragment, editing its lots text when inputTarget is 0 and its
 * price text otherwise. Each handler edits one of the fragment's shared StringBuilders
 * (lotsBuilder or priceBuilder) and then copies the result into the bound views, writing g3 only
 * while isPositionHeld is true. priceBuilder holds either a numeric string or a label from string
 * resources, and priceType records which: the label buttons set 0 to 6, while typing or stepping
 * sets 7. Tick sizes and decimal limits come from the exchange entry cached in AppCache under
 * contractCode followed by isMainConnection. Label prices step from lastPrice, askPrice or
 * bidPrice.
 */
package com.peltalix.www.fragment

import android.annotation.SuppressLint
import com.peltalix.www.R
import com.peltalix.www.app.AppCache
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.popwindow.KeyboardEditPopWindow
import com.peltalix.www.utils.ToastUtils

/**
 * 价格和手数键盘的点击监听器
 */
class PriceKeypadListener(
    private val fragment: TradeFragment
) : KeyboardEditPopWindow.KeypadKeyListener {

    override fun onDigitEntered(digit: String) {
        if (fragment.inputTarget == 0) {
            // 手数输入逻辑
            if (fragment.lotsBuilder.length < 5) {
                // A lone "0" is replaced rather than extended, so "0" then "7" gives "7", not
                // "07".
                if (fragment.lotsBuilder.length == 1 && fragment.lotsBuilder.toString().toInt() == 0) {
                    fragment.lotsBuilder.setLength(0) // 去掉0
                }
                fragment.lotsBuilder.append(digit)
                fragment.binding.s3.text = fragment.lotsBuilder.toString()
            }
        } else {
            // 价格输入逻辑
            val e = AppCache.getExchange(fragment.exchange?.contractCode + fragment.exchange?.isMainConnection.toString())
            // A decimal point is refused on an empty price, when precisions is 0, or when a point
            // is already present (split gives two parts).
            if (digit == ".") {
                if (fragment.priceBuilder.isEmpty()) return
                if (e?.precisions == 0) {
                    return
                }
                if (fragment.priceBuilder.split(".").size == 2) return // 已有小数点
            }

            // priceType becomes 7 before the append is attempted, so a digit press switches to
            // typed mode even when e is null or the digit is then dropped by the precision limit.
            fragment.priceType = 7

            // 防止前导0 (如 "05"), 但允许 "0."
            e?.let {
                val pointIndex = fragment.priceBuilder.split(".")
                // With a point present, digits are added only while the fractional part is shorter
                // than precisions: with precisions 2, "1.2" plus "5" gives "1.25" and a further
                // "9" is dropped.
                if (pointIndex.size == 2) {
                    if (pointIndex[1].length < e.precisions) {
                        fragment.priceBuilder.append(digit)
                        fragment.binding.h3.setText(fragment.priceBuilder.toString())
                        fragment.binding.N2.text = fragment.priceBuilder.toString()
                        fragment.binding.r3.text = fragment.priceBuilder.toString()
                        if (fragment.isPositionHeld) {
                            fragment.binding.g3.text = fragment.priceBuilder.toString()
                        }
                    }

                } else {
                    // A lone "0" is dropped before a digit ("0" then "5" gives "5") but kept
                    // before a point ("0" then "." gives "0.").
                    if (fragment.priceBuilder.length == 1 && fragment.priceBuilder.toString().toIntOrNull() == 0 && digit != ".") {
                        fragment.priceBuilder.setLength(0) // 去掉0
                    }
                    // A label left by the fill or set buttons does not parse as a number and is
                    // cleared, so typing over it starts a fresh number.
                    if (fragment.priceBuilder.toString().toDoubleOrNull() == null) {
                        fragment.priceBuilder.setLength(0) // 去掉
                    }
                    fragment.priceBuilder.append(digit)
                    fragment.binding.h3.setText(fragment.priceBuilder.toString())
                    fragment.binding.N2.text = fragment.priceBuilder.toString()
                    fragment.binding.r3.text = fragment.priceBuilder.toString()
                    if (fragment.isPositionHeld) {
                        fragment.binding.g3.text = fragment.priceBuilder.toString()
                    }
                }

            }
        }
    }

    /**
     * With an empty lots builder only s3 is set to "0"; deleting the last remaining digit leaves
     * both the builder and s3 empty.
     */
    override fun onBackspace() {
        if (fragment.inputTarget == 0) {
            if (fragment.lotsBuilder.isEmpty()) {
                fragment.binding.s3.text = "0"
            } else {
                fragment.lotsBuilder.deleteCharAt(fragment.lotsBuilder.length - 1)
                fragment.binding.s3.text = fragment.lotsBuilder.toString()
            }
        } else {
            if (fragment.priceBuilder.isNotEmpty()) {
                // A label is never erased character by character and keeps its price mode; only a
                // numeric price is shortened, and it becomes a typed price.
                if (fragment.priceBuilder.toString().toDoubleOrNull() != null) {
                    fragment.priceBuilder.deleteCharAt(fragment.priceBuilder.length - 1)
                    // 实时更新
                    fragment.binding.h3.setText(fragment.priceBuilder.toString())
                    fragment.binding.N2.text = fragment.priceBuilder.toString()
                    fragment.binding.r3.text = fragment.priceBuilder.toString()
                    if (fragment.isPositionHeld) {
                        fragment.binding.g3.text = fragment.priceBuilder.toString()
                    }
                    fragment.priceType = 7
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun increaseValue() {
        if (fragment.inputTarget == 0) {
            // 手数加1
            if (fragment.lotsBuilder.isEmpty()) {
                // An empty builder is seeded with "0" first, so the increment below always has
                // text to parse and "9" becomes "10".
                fragment.lotsBuilder.append("0")
            }
            if (fragment.lotsBuilder.isNotEmpty()) {
                val currentValue = fragment.lotsBuilder.toString().toInt()
                val newValue = currentValue + 1
                fragment.lotsBuilder.clear()
                fragment.lotsBuilder.append(newValue)
            } else {
                fragment.lotsBuilder.append("1")
            }
            fragment.binding.s3.text = fragment.lotsBuilder.toString()
        } else {
            // 价格加 tickSize
            val e = AppCache.getExchange(fragment.exchange?.contractCode + fragment.exchange?.isMainConnection.toString())
            // When the exchange lookup fails, the price text is left as it is, but the redraw and
            // priceType 7 after this block still run.
            if (e != null) {
                // An empty price is seeded from the last price, and the numeric step below then
                // adds the one tick.
                if (fragment.priceBuilder.isEmpty()) {
                    fragment.priceBuilder.append(ToastUtils.formatPrice(fragment.lastPrice, fragment.exchange?.precisions ?: 2))
                    fragment.binding.h3.setText(fragment.priceBuilder.toString())
                    fragment.binding.N2.text = fragment.priceBuilder.toString()
                    fragment.binding.r3.text = fragment.priceBuilder.toString()
                    if (fragment.isPositionHeld) {
                        fragment.binding.g3.text = fragment.priceBuilder.toString()
                    }
                }
                val currentPrice = fragment.priceBuilder.toString()
                // A label price is replaced by its reference price plus one tick: types 0, 1, 2, 3
                // and 6 use lastPrice, 4 uses askPrice and 5 uses bidPrice. For example, lastPrice
                // 100.00 with tickSize 0.05 gives 100.05. Any other priceType leaves the builder
                // empty.
                if (currentPrice.toDoubleOrNull() == null) {
                    fragment.priceBuilder.setLength(0)
                    when (fragment.priceType) {
                        0, 1, 2, 3, 6 -> {
                            // Decimal places come from fragment.exchange's precisions, defaulting
                            // to 2 when it is null, while the tick comes from the cached entry e.
                            fragment.priceBuilder.append(ToastUtils.formatPrice(fragment.lastPrice + e.tickSize.toDouble(), fragment.exchange?.precisions ?: 2))
                        }

                        4 -> {
                            fragment.priceBuilder.append(ToastUtils.formatPrice(fragment.askPrice + e.tickSize.toDouble(), fragment.exchange?.precisions ?: 2))
                        }

                        5 -> {
                            fragment.priceBuilder.append(ToastUtils.formatPrice(fragment.bidPrice + e.tickSize.toDouble(), fragment.exchange?.precisions ?: 2))
                        }
                    }
                    fragment.binding.h3.setText(fragment.priceBuilder.toString())
                    fragment.binding.N2.text = fragment.priceBuilder.toString()
                    fragment.binding.r3.text = fragment.priceBuilder.toString()
                    if (fragment.isPositionHeld) {
                        fragment.binding.g3.text = fragment.priceBuilder.toString()
                    }
                } else {
                    // A numeric price is parsed, raised by one tick and reformatted; for example,
                    // 100.05 with tick 0.05 becomes formatPrice(100.10, precisions).
                    val currentValue = fragment.priceBuilder.toString().toDouble()
                    val newValue = currentValue + e.tickSize.toDouble() // 每次加一个 tickSize
                    fragment.priceBuilder.clear()
                    fragment.priceBuilder.append(ToastUtils.formatPrice(newValue, fragment.exchange?.precisions ?: 2))
                }
            }
            // Runs whether or not e was found, so each press ends with the views redrawn and
            // priceType at 7, even if the text did not change.
            fragment.binding.h3.setText(fragment.priceBuilder.toString())
            fragment.binding.N2.text = fragment.priceBuilder.toString()
            fragment.binding.r3.text = fragment.priceBuilder.toString()
            if (fragment.isPositionHeld) {
                fragment.binding.g3.text = fragment.priceBuilder.toString()
            }
            fragment.priceType = 7
        }
    }

    override fun decreaseValue() {
        if (fragment.inputTarget == 0) {
            // Lots never go below 0: "3" gives "2", "0" stays "0", and an empty builder is first
            // seeded with "0".
            if (fragment.lotsBuilder.isEmpty()) {
                fragment.lotsBuilder.append("0")
            }
            // 手数减1 (为0时不再减)
            if (fragment.lotsBuilder.isNotEmpty()) {
                val currentValue = fragment.lotsBuilder.toString().toInt()
                val newValue = if (currentValue == 0) 0 else currentValue - 1
                fragment.lotsBuilder.clear()
                fragment.lotsBuilder.append(newValue)
            } else {
                fragment.lotsBuilder.append("0")
            }
            fragment.binding.s3.text = fragment.lotsBuilder.toString()
        } else {
            // 价格减 tickSize
            val e = AppCache.getExchange(fragment.exchange?.contractCode + fragment.exchange?.isMainConnection.toString())
            if (e != null) {
                // 价格为空时，以最新价为基准
                if (fragment.priceBuilder.isEmpty()) {
                    fragment.priceBuilder.append(ToastUtils.formatPrice(fragment.lastPrice, fragment.exchange?.precisions ?: 2))
                    fragment.binding.h3.setText(fragment.priceBuilder.toString())
                    fragment.binding.N2.text = fragment.priceBuilder.toString()
                    fragment.binding.r3.text = fragment.priceBuilder.toString()
                    if (fragment.isPositionHeld) {
                        fragment.binding.g3.text = fragment.priceBuilder.toString()
                    }
                }
                val currentPrice = fragment.priceBuilder.toString()
                // Label prices step down from the same reference prices as in increaseValue; for
                // example, askPrice 50.10 with tick 0.05 gives 50.05 for type 4. The zero floor
                // below is not applied on this path.
                if (currentPrice.toDoubleOrNull() == null) {
                    fragment.priceBuilder.setLength(0)
                    when (fragment.priceType) {
                        0, 1, 2, 3, 6 -> {
                            fragment.priceBuilder.append(ToastUtils.formatPrice(fragment.lastPrice - e.tickSize.toDouble(), fragment.exchange?.precisions ?: 2))
                        }

                        4 -> {
                            fragment.priceBuilder.append(ToastUtils.formatPrice(fragment.askPrice - e.tickSize.toDouble(), fragment.exchange?.precisions ?: 2))
                        }

                        5 -> {
                            fragment.priceBuilder.append(ToastUtils.formatPrice(fragment.bidPrice - e.tickSize.toDouble(), fragment.exchange?.precisions ?: 2))
                        }
                    }
                    fragment.binding.h3.setText(fragment.priceBuilder.toString())
                    fragment.binding.N2.text = fragment.priceBuilder.toString()
                    fragment.binding.r3.text = fragment.priceBuilder.toString()
                    if (fragment.isPositionHeld) {
                        fragment.binding.g3.text = fragment.priceBuilder.toString()
                    }
                } else {
                    val currentValue = fragment.priceBuilder.toString().toDouble()
                    // Numeric prices floor at zero: with tick 0.05, 0.03 becomes the literal
                    // "0.00" whatever precisions is, while 0.05 becomes formatPrice(0.0,
                    // precisions).
                    if (currentValue >= e.tickSize.toDouble()) {
                        val newValue = currentValue - e.tickSize.toDouble() // 每次减一个 tickSize
                        fragment.priceBuilder.clear()
                        fragment.priceBuilder.append(ToastUtils.formatPrice(newValue, fragment.exchange?.precisions ?: 2))
                    } else {
                        fragment.priceBuilder.clear()
                        fragment.priceBuilder.append("0.00")
                    }
                }
            }
            // As in increaseValue, the redraw and priceType 7 apply even when e is null.
            fragment.binding.h3.setText(fragment.priceBuilder.toString())
            fragment.binding.N2.text = fragment.priceBuilder.toString()
            fragment.binding.r3.text = fragment.priceBuilder.toString()
            if (fragment.isPositionHeld) {
                fragment.binding.g3.text = fragment.priceBuilder.toString()
            }
            fragment.priceType = 7
        }

    }

    /**
     * Sets priceType 1 even without an exchange. With an exchange, priceBuilder holds the label
     * R.string.Da and h3 shows it, while N2, r3 and g3 show the current lp from MarketDataManager
     * via toString, or empty text when no market data exists.
     */
    override fun fillLastPrice() {
        fragment.priceType = 1
        fragment.exchange?.let {
            fragment.priceBuilder.setLength(0)
            fragment.priceBuilder.append(fragment.getString(R.string.Da))
            fragment.binding.h3.setText(fragment.getString(R.string.Da))
            fragment.binding.N2.text = MarketDataManager.getMarketData(it.contractCode ?: "")?.data?.lp?.toString().orEmpty()
            fragment.binding.r3.text = MarketDataManager.getMarketData(it.contractCode ?: "")?.data?.lp?.toString().orEmpty()
            if (fragment.isPositionHeld) {
                fragment.binding.g3.text = MarketDataManager.getMarketData(it.contractCode ?: "")?.data?.lp?.toString().orEmpty()
            }
        }
    }


    override fun onCancelNoAction() {
        // 不执行任何操作
    }

    /**
     * Follows the same flow as fillLastPrice with priceType 5, label R.string.u and field bp1; a
     * later plus or minus step from this label uses bidPrice.
     */
    override fun fillBestBid() {
        fragment.priceType = 5
        fragment.exchange?.let {
            fragment.priceBuilder.setLength(0)
            fragment.priceBuilder.append(fragment.getString(R.string.u))
            fragment.binding.h3.setText(fragment.getString(R.string.u))
            fragment.binding.N2.text = MarketDataManager.getMarketData(it.contractCode ?: "")?.data?.bp1?.toString().orEmpty()
            fragment.binding.r3.text = MarketDataManager.getMarketData(it.contractCode ?: "")?.data?.bp1?.toString().orEmpty()
            if (fragment.isPositionHeld) {
                fragment.binding.g3.text = MarketDataManager.getMarketData(it.contractCode ?: "")?.data?.bp1?.toString().orEmpty()
            }
        }
    }

    override fun onHoldNoAction() {
        // 不执行任何操作
    }

    /**
     * Unlike the single-price buttons, this has no exchange check: it looks up market data under
     * an empty code when exchange is null, and sets priceType 3 and label R.string.e1 either way.
     */
    override fun fillBestQuotes() {
        fragment.priceType = 3
        val marketData = MarketDataManager.getMarketData(fragment.exchange?.contractCode ?: "")
        fragment.priceBuilder.setLength(0)
        fragment.priceBuilder.append(fragment.getString(R.string.e1))
        fragment.binding.h3.setText(fragment.getString(R.string.e1))
        // Only a MarketWsDataBean with non-null data updates the views: N2 gets ap1 while r3 and
        // g3 get bp1, both formatted to data.py places. Otherwise N2, r3 and g3 keep their
        // previous text.
        when (marketData) {
            is MarketWsDataBean -> {
                val data = marketData.data
                if (data != null) {
                    fragment.binding.N2.text = ToastUtils.formatPrice(data.ap1, data.py)
                    fragment.binding.r3.text = ToastUtils.formatPrice(data.bp1, data.py)
                    if (fragment.isPositionHeld) {
                        fragment.binding.g3.text = ToastUtils.formatPrice(data.bp1, data.py)
                    }
                }
            }
        }
    }

    /**
     * Follows the same flow as fillLastPrice with priceType 4, label R.string.Y5 and field ap1; a
     * later plus or minus step from this label uses askPrice.
     */
    override fun fillBestAsk() {
        fragment.priceType = 4
        fragment.exchange?.let {
            fragment.priceBuilder.setLength(0)
            fragment.priceBuilder.append(fragment.getString(R.string.Y5))
            fragment.binding.h3.setText(fragment.getString(R.string.Y5))
            fragment.binding.N2.text = MarketDataManager.getMarketData(it.contractCode ?: "")?.data?.ap1?.toString().orEmpty()
            fragment.binding.r3.text = MarketDataManager.getMarketData(it.contractCode ?: "")?.data?.ap1?.toString().orEmpty()
            if (fragment.isPositionHeld) {
                fragment.binding.g3.text = MarketDataManager.getMarketData(it.contractCode ?: "")?.data?.ap1?.toString().orEmpty()
            }
        }
    }

    override fun onReleaseNoAction() {
        // 不执行任何操作
    }

    override fun onExtraKeyNoAction() {
        // 不执行任何操作
    }

    /**
     * Puts the label R.string.l6 in the builder and in every view, with priceType 0. No market
     * data is read, and a later plus or minus step starts from lastPrice.
     */
    override fun setPriceToReset() {
        fragment.priceType = 0
        fragment.priceBuilder.setLength(0)
        fragment.priceBuilder.append(fragment.getString(R.string.l6))
        fragment.binding.h3.setText(fragment.getString(R.string.l6))
        fragment.binding.N2.text = fragment.getString(R.string.l6)
        fragment.binding.r3.text = fragment.getString(R.string.l6)
        if (fragment.isPositionHeld) {
            fragment.binding.g3.text = fragment.getString(R.string.l6)
        }
    }

    /**
     * Same as setPriceToReset with label R.string.l3 and priceType 2, so stepping from it also
     * starts at lastPrice.
     */
    override fun setPriceToLimit() {
        fragment.priceType = 2
        fragment.priceBuilder.setLength(0)
        fragment.priceBuilder.append(fragment.getString(R.string.l3))
        fragment.binding.h3.setText(fragment.getString(R.string.l3))
        fragment.binding.N2.text = fragment.getString(R.string.l3)
        fragment.binding.r3.text = fragment.getString(R.string.l3)
        if (fragment.isPositionHeld) {
            fragment.binding.g3.text = fragment.getString(R.string.l3)
        }
    }

    /**
     * Same as setPriceToReset with label R.string.W and priceType 6, so stepping from it also
     * starts at lastPrice.
     */
    override fun setPriceToMarket() {
        fragment.priceType = 6
        fragment.priceBuilder.setLength(0)
        fragment.priceBuilder.append(fragment.getString(R.string.W))
        fragment.binding.h3.setText(fragment.getString(R.string.W))
        fragment.binding.N2.text = fragment.getString(R.string.W)
        fragment.binding.r3.text = fragment.getString(R.string.W)
        if (fragment.isPositionHeld) {
            fragment.binding.g3.text = fragment.getString(R.string.W)
        }
    }

    /**
     * Leaves both builders, priceType and all views untouched.
     */
    override fun dismiss() {
    }
}

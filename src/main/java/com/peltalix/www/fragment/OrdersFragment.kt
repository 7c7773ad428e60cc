/*
 * Lists the shown contract's resting orders and warning prices as tappable text rows, under a
 * title of contract code, period name and last price. refreshPage rebuilds every row from
 * EntrustCache and WarningStore. It runs on start, on a contract change, on order or warning
 * events, after each cancel, and when the page becomes active. A tap disables all rows of that
 * kind, cancels or clears on a coroutine, then rebuilds the list.
 */
package com.peltalix.www.fragment

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import base.BaseBindingFragment
import com.github.chart.entities.OrderEntity
import com.peltalix.www.R
import com.peltalix.www.app.EntrustCache
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.WarningStore
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.KlinePeriodBean
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.databinding.FragmentOrdersBinding
import com.peltalix.www.event.Trade3003WsEvent
import com.peltalix.www.event.WarnedEvent
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The contract's order and warning lines: one row per resting order and per set warning up / down price.
 * Tapping a row cancels the order, or clears that warning price.
 */
class OrdersFragment : BaseBindingFragment<FragmentOrdersBinding>() {
    private var exchange: ExchangeBean? = null
    private var period: KlinePeriodBean? = null
    private var lastPrice = 0.0
    private var pageVisible = true

    override fun getLayoutId() = R.layout.fragment_orders

    override fun initView() = refreshPage()

    fun refreshPage() {
        // Events and updates can arrive before the view exists or after it is gone; in that case
        // the rows are built later, by initView.
        if (view == null) return
        val code = exchange?.contractCode ?: ""
        // Only resting orders (state 0) of this contract are listed. Each becomes a line tagged
        // 3003, with its volume converted to Double.
        val orders = EntrustCache.getList().filter { it.state == 0 && it.contractCode == code }
            .map { OrderEntity(it.orderId, "3003", it.price, it.direction, it.volume.toDouble()) }
        val up = getString(R.string.warning_up_price_tag)
        val down = getString(R.string.warning_down_price_tag)
        // A warning yields up to two rows, one per positive price, and both carry the warning's
        // id. A price of 0 or less gives no row, so a warning with neither price is not listed.
        val warnings = WarningStore.getList(LoginCache.getAccount()).filter { it.contractCode == code }.flatMap {
            listOfNotNull(
                if (it.warningUpPrice > 0) OrderEntity(it.warnId, "Warning", it.warningUpPrice, priceTag = up) else null,
                if (it.warningDownPrice > 0) OrderEntity(it.warnId, "Warning", it.warningDownPrice, priceTag = down) else null,
            )
        }
        binding.list.removeAllViews()
        (orders + warnings).forEach { entity ->
            binding.list.addView(TextView(mContext).apply {
                // The entity is kept on the row so setItemLoading can find rows by their line tag.
                tag = entity
                // Example row text for an order: 3003 B 101.5. An empty direction or a null price
                // tag is left out.
                text = listOfNotNull(entity.tag, entity.direction.ifEmpty { null }, entity.priceTag, entity.price.toString()).joinToString(" ")
                setPadding(16, 16, 16, 16)
                setOnClickListener { cancel(entity) }
            })
        }
        showTitle()
    }

    /** Cancels the order on the server (and drops it from the cache once done), or clears the warning price. */
    private fun cancel(entity: OrderEntity) {
        // Every row with the same tag, not just the tapped one, is dimmed and disabled until the
        // work ends.
        setItemLoading(true, entity.tag)
        lifecycleScope.launch {
            if (entity.tag == "Warning") {
                ClearWarningCoroutine(entity, this@OrdersFragment)()
            } else {
                if (CancelOrderCoroutine(mContext, entity, this@OrdersFragment)().errorCode == 0) {
                    // The cache is trimmed locally once the server reports success, so the rebuilt
                    // list drops the row without waiting for a push.
                    EntrustCache.setList(EntrustCache.getList().filter { it.orderId != entity.id })
                }
                // The warning path does not reset loading itself; either way, refreshPage replaces
                // the rows with fresh, enabled ones.
                setItemLoading(false, entity.tag)
            }
            refreshPage()
        }
    }

    /** Rows of the lines tagged tag stay disabled while loading. */
    fun setItemLoading(loading: Boolean, tag: String?) {
        // The cast assumes every child was added by refreshPage with an OrderEntity tag.
        rows().filter { (it.tag as OrderEntity).tag == tag }.forEach {
            it.isEnabled = !loading
            it.alpha = if (loading) 0.4f else 1f
        }
    }

    private fun rows() = (0 until binding.list.childCount).map { binding.list.getChildAt(it) }

    private fun showTitle() {
        // A missing code or period is left out. The price always shows, as 0.0 before the first
        // quote.
        if (view != null) binding.title.text = listOfNotNull(exchange?.contractCode, period?.name, lastPrice.toString()).joinToString(" ")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTrade3003(event: Trade3003WsEvent?) = refreshPage()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWarned(event: WarnedEvent?) = refreshPage()

    fun updateExchange(exchange: ExchangeBean?) {
        this.exchange = exchange
        refreshPage()
    }

    fun setKlinePeriod(period: KlinePeriodBean) {
        this.period = period
        showTitle()
    }

    fun updateMarketData(item: MarketWsDataBean) {
        val quote = item.data ?: return
        if (quote.cd != exchange?.contractCode) return
        // A hidden page still records the price; setFragmentVisible(true) shows it later.
        lastPrice = quote.lp
        if (pageVisible) showTitle()
    }

    fun setFragmentVisible(value: Boolean) {
        pageVisible = value
        if (value) showTitle()
    }

    fun setFragmentEnabled(value: Boolean) {
        if (view != null) rows().forEach { it.isEnabled = value }
    }

    fun setFragmentLoading(value: Boolean) = if (value) showLoading() else dismissLoading()

    /** An active page shows the lines as they are now. */
    fun setFragmentActive(value: Boolean) {
        // Deactivation changes nothing. Activation rebuilds the rows so they match the caches at
        // that moment.
        if (value) refreshPage()
    }

    /** Shows or hides the page's loading state; position is the detail page it is meant for (2, or null for all). */
    fun setLoading(isVisible: Boolean, position: Int?) {
        if (position == null || position == 2) setFragmentLoading(isVisible)
    }
}

/*
 * Shows one contract's quote fields, read from the MarketDataManager cache by contractCode.
 * loadData reads the code from the parent PankouFragment's exchange. refreshRunnable uses the
 * exchange from setExchange, falling back to the parent's when none is set. onMarketData throttles
 * websocket updates to about one redraw per 200 ms by posting refreshRunnable on the latestPrice
 * view. bindQuote writes each field as "--" when its value is 0.0, otherwise formatted, and then
 * colours prices against pslp.
 */
package com.peltalix.www.fragment

import android.widget.TextView
import base.BaseBindingFragment
import com.peltalix.www.R
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.MarketWsDataBean
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.databinding.QuoteDetailBinding
import com.peltalix.www.utils.ToastUtils

/**
 * 功能：行情界面的行情详情
 * 父页面：[PankouFragment]
 */
class QuoteDetailFragment(private val layoutRes: Int = R.layout.h0) :
    BaseBindingFragment<QuoteDetailBinding>() {

    private var lastRefreshTime = 0L

    private var exchange: ExchangeBean? = null

    /**
     * Resets isDataLoaded only while the fragment is not visible to the user. While visible, the
     * new exchange applies on the next refreshRunnable run.
     */
    fun setExchange(bean: ExchangeBean?) {
        this.exchange = bean
        if (isVisibleToUser.not()) {
            isDataLoaded = false
        }
    }

    private val refreshRunnable: Runnable by lazy {
        // With no exchange set, the parent's exchange is taken on first run; the cast throws if
        // the parent is not a PankouFragment.
        Runnable {
            if (exchange == null) {
                val pankouFragment = parentFragment as PankouFragment
                exchange = pankouFragment.exchange
            }
            // With no exchange the key is empty; a null cache result leaves the views unchanged.
            val cacheKey = exchange?.contractCode ?: ""
            val wsDataBean = MarketDataManager.getMarketData(cacheKey)
            //更新ui
            wsDataBean?.data?.let {
                bindQuote(it)
            }
        }
    }

    /**
     * 绑定行情数据
     */
    private fun bindQuote(quote: QuoteBean) {
        // Every field follows one rule: 0.0 shows "--", so ap1 = 0.0 gives "--". Prices are
        // formatted with py, sizes and totals with formatVolume.
        binding.sellPrice.text =
            if (quote.ap1 == 0.0) "--" else ToastUtils.formatPrice(quote.ap1, quote.py)

        binding.sellVolume.text = if (quote.as1 == 0.0) "--" else ToastUtils.formatVolume(quote.as1)

        binding.buyPrice.text =
            if (quote.bp1 == 0.0) "--" else ToastUtils.formatPrice(quote.bp1, quote.py)

        binding.buyVolume.text = if (quote.bs1 == 0.0) "--" else ToastUtils.formatVolume(quote.bs1)

        binding.latestPrice.text =
            if (quote.lp == 0.0) "--" else ToastUtils.formatPrice(quote.lp, quote.py)

        binding.chg.text = if (quote.cvl == 0.0) "--" else ToastUtils.formatPrice(quote.cvl, quote.py)

        binding.open.text = if (quote.op == 0.0) "--" else ToastUtils.formatPrice(quote.op, quote.py)

        binding.high.text = if (quote.hp == 0.0) "--" else ToastUtils.formatPrice(quote.hp, quote.py)

        binding.preClose.text =
            if (quote.pclp == 0.0) "--" else ToastUtils.formatPrice(quote.pclp, quote.py)

        binding.preSettle.text =
            if (quote.pslp == 0.0) "--" else ToastUtils.formatPrice(quote.pslp, quote.py)

        binding.low.text = if (quote.lop == 0.0) "--" else ToastUtils.formatPrice(quote.lop, quote.py)

        binding.turnover.text =
            if (quote.tr == 0.0) "--" else ToastUtils.formatVolume(quote.tr)

        binding.openInterest.text =
            if (quote.ts == 0.0) "--" else ToastUtils.formatVolume(quote.ts)

        binding.zt.text =
            if (quote.lup == 0.0) "--" else ToastUtils.formatPrice(quote.lup, quote.py)

        binding.dt.text =
            if (quote.ldp == 0.0) "--" else ToastUtils.formatPrice(quote.ldp, quote.py)

        binding.lastVolume.text =
            if (quote.ls == 0.0) "--" else ToastUtils.formatVolume(quote.ls)

        // 设置颜色
        colorPrice(binding.sellPrice, quote.ap1, quote.pslp)
        colorPrice(binding.buyPrice, quote.bp1, quote.pslp)
        colorPrice(binding.latestPrice, quote.lp, quote.pslp)
        colorPrice(binding.open, quote.op, quote.pslp)
        colorPrice(binding.high, quote.hp, quote.pslp)
        colorPrice(binding.low, quote.lop, quote.pslp)
        // chg is compared against 0.0 rather than pslp, so a positive change gets the higher-price
        // colour and a negative one the lower-price colour.
        colorPrice(binding.chg, quote.cvl, 0.0)
        colorPrice(binding.dt, quote.ldp, quote.pslp)
        colorPrice(binding.zt, quote.lup, quote.pslp)
    }

    override fun getLayoutId(): Int = layoutRes

    override fun loadData() {
        // This ignores any exchange given through setExchange and always uses the parent's, and
        // the cast throws if the parent is not a PankouFragment.
        val pankouFragment = parentFragment as PankouFragment
        val cacheKey = pankouFragment.exchange?.contractCode ?: ""
        val quoteData = MarketDataManager.getMarketData(cacheKey)
        //更新ui
        quoteData?.data?.let {
            bindQuote(it)
        }
    }

    override fun initView() {

    }

    override fun onStatusChanged(status: Int) {

    }

    /**
     * The bean's data is not passed on; refreshRunnable rereads the cache. Example with calls at
     * 0, 50 and 120 ms: at 0 it posts at once and records 0. At 50 a run is scheduled for 250. At
     * 120 that run is cancelled and rescheduled for 320. Delayed runs do not update
     * lastRefreshTime.
     */
    fun onMarketData(wsDataBean: MarketWsDataBean) {
        if (wsDataBean.data == null) return
        // Updates that arrive while hidden are dropped, not queued.
        if (!isVisibleToUser) {
            return
        }
        if (System.currentTimeMillis() - lastRefreshTime > 200) {
            lastRefreshTime = System.currentTimeMillis()
            binding.latestPrice.post(refreshRunnable)
        } else {
            binding.latestPrice.removeCallbacks(refreshRunnable)
            binding.latestPrice.postDelayed(refreshRunnable, 200)
        }
    }

    /**
     * Colour V when the price is below pslp, c0 when above, j0 when equal; NaN matches no branch
     * and keeps the current colour.
     */
    private fun colorPrice(v: TextView, price: Double, pslp: Double) {
        if (pslp > price) {
            v.setTextColor(mContext.getColor(R.color.V))
        } else if (pslp < price) {
            v.setTextColor(mContext.getColor(R.color.c0))
        } else if (pslp == price) {
            v.setTextColor(mContext.getColor(R.color.j0))
        }
    }

}

package com.peltalix.www.fragment

import android.content.Context
import base.BaseBindingFragment
import com.orhanobut.hawk.Hawk
import com.peltalix.www.R
import com.peltalix.www.activity.CommonIndexActivity
import com.peltalix.www.activity.KlinePeriodActivity
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.bean.CommonIndexBean
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.KlinePeriodBean
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.databinding.KLineFragmentBinding
import com.peltalix.www.http.ApiClient
import com.peltalix.www.popwindow.KlineSwitchPopWindow
import com.peltalix.www.utils.LogUtils
import com.peltalix.www.utils.QuoteSubscriber
import com.peltalix.www.utils.ToastUtils
import http.HttpErrorMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.properties.Delegates

class KlineFragment : BaseBindingFragment<KLineFragmentBinding>() {
    private var exchange:ExchangeBean?=null

    //累计时间
    private var accumulatedTime: Double=0.0
    //成交量
    private var volume:Int=0
    //最近一次追加到图表的时间戳
    private var timeStamp:Long=0

    //最新行情的时间戳
    private var startTs by Delegates.notNull<Long>()

    //行情接口地址
    private val restful: String
        get() = AppSettings.getRestful()

    /**
     * Only the quote's timestamp is used; the price comes from the cached market data in
     * appendLatestTick.
     */
    private fun applyQuote(quote: QuoteBean) {
        appendLatestTick(quote.ts)
    }

    /**
     * Appends one entry at the caller's timestamp, priced from the cached quote for the current
     * contract, and records that timestamp as the last appended one.
     */
    private fun appendLatestTick(timestamp: Long) {
        // A null exchange gives an empty contract code for the lookup.
        val contractCode = exchange?.contractCode.orEmpty()
        // Without cached data nothing is appended, and startTs, accumulatedTime and timeStamp keep
        // their old values.
        val quote = MarketDataManager.getMarketData(contractCode)?.data ?: return
        // startTs is a notNull delegate, so reading it before this first assignment throws.
        startTs = quote.ts
        accumulatedTime = 0.0
        // The price is the cached quote's lp, not a value passed in, and volume is passed as
        // currently held.
        binding.K2.appendRightKEntities(timestamp, quote.lp, volume)
        timeStamp = timestamp
    }

    /**
     * 请求接口，并根据错误码在主线程给出提示
     */
    inner class  ApiCallCoroutine(private val appContext: Context){
        /**
         * Request exceptions are turned into an HttpResult by HttpErrorMapper, so callers receive
         * a result and handle errors by code.
         */
        suspend operator fun invoke():HttpResult<String> {
            val errorLog:HttpResult<String> = try {
                ApiClient.create(restful).request()
            }catch (throwable:Throwable){
                val result= HttpErrorMapper.handleException(appContext,throwable)
                LogUtils.error("ApiCaller",throwable.message)
                result
            }
            // Toasts are switched to Dispatchers.Main because invoke may run on a background
            // dispatcher; logging needs no switch.
            when(errorLog.errorCode){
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
                    // Hawk returns 1 when the key is absent, so the toast appears unless a
                    // different status was stored.
                    val process:Int?=Hawk.get("networkStatus",1)
                    process?.let {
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
                    // Code 0, or a null message, produces no toast.
                    if(errorLog.errorCode!=0) errorLog.message?.let {
                        withContext(Dispatchers.Main){
                            ToastUtils.showToast(appContext,it)
                        }
                    }
                }
            }
            return errorLog
        }
    }

    inner class KlineSwitchListener : KlineSwitchPopWindow.KlineSwitchListener {

        override fun onPerformMainLineClick() {
           launchActivity(CommonIndexActivity::class.java)
        }

        override fun onPerformOwnClick(threeData:CommonIndexBean?, index:Int) {
            // A null entry is ignored.
            threeData?.run {
                binding.K2.doBarChartSwitch(index,threeData.name)
            }
        }

        override fun onGridlineClick() {
            binding.K2.doLineChartSwitch("")
        }

        override fun onClickCustomKLinePeriod(twoData: KlinePeriodBean?) {
           twoData?.run {
               setPeriod(twoData, false)
           }
        }

        override fun onIndexOwnClick(index:Int) {
            launchActivity(CommonIndexActivity::class.java)
        }

        override fun onClickKReviseClick(twoData: CommonIndexBean?) {
            twoData?.run {
                binding.K2.doLineChartSwitch(twoData.name)
            }
        }

        override fun onShowMorePeriodsClick() {
            launchActivity(KlinePeriodActivity::class.java)
        }

    }

    inner class QuoteTickLambda:(Long)->Unit{
        override fun invoke(timestamp: Long) {
            appendLatestTick(timestamp)
        }

    }
    /**
     * Forwards received quotes to applyQuote.
     */
    inner class  QuoteCallback : QuoteSubscriber.QuoteListener {
        override fun onQuoteReceived(quote: QuoteBean) {
            applyQuote(quote)
        }

    }
}

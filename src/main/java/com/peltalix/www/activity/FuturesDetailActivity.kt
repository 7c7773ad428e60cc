/*
 * Hosts the contract pages in a ViewPager and keeps them supplied. changeContract moves the quote
 * subscription and hands the contract to the adapter. Market pushes from EventBus reach the
 * adapter on the main thread, and page changes tell the holding and orders pages whether they are
 * shown. The socket subscription follows whether the activity is in front, and the EventBus
 * registration lasts from onCreate to onDestroy.
 */
package com.peltalix.www.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.peltalix.www.adapter.OrderTabAdapter
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.databinding.FuturesDetailBinding
import com.peltalix.www.bean.KlinePeriodBean
import com.peltalix.www.event.MarketWsEvent
import com.peltalix.www.fragment.KlineFragment
import com.peltalix.www.webSocket.WebSocketClient
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** One contract (extra "bean"): quote, holding, orders and trade pages; extra "index" picks the first page. */
class FuturesDetailActivity : FragmentActivity(), KlineFragment.PeriodChangeListener {
    lateinit var binding: FuturesDetailBinding
    private val adapter by lazy { OrderTabAdapter(supportFragmentManager) }
    /**
     * Null until a contract is set; subscribe sends nothing while it or its contract code is null.
     */
    private var exchange: ExchangeBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FuturesDetailBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)
        binding.viewPager.adapter = adapter
        // The adapter receives the contract before the starting page is chosen.
        @Suppress("DEPRECATION")
        changeContract(intent.getParcelableExtra("bean"))
        binding.viewPager.currentItem = intent.getIntExtra("index", 0)
        // Setting currentItem above does not reach a listener added afterwards, so the listener is
        // called once by hand for the starting page.
        binding.viewPager.addOnPageChangeListener(PageShownListener().also { it.onPageSelected(binding.viewPager.currentItem) })
        EventBus.getDefault().register(this)
    }

    /** The shown contract's quotes are subscribed ("7") while this page is in front, unsubscribed ("8") after. */
    override fun onResume() {
        super.onResume()
        subscribe("7")
    }

    override fun onPause() {
        subscribe("8")
        super.onPause()
    }

    private fun subscribe(cmd: String) {
        exchange?.contractCode?.let { WebSocketClient.instance.send(cmd, it) }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /** Switches every page to another contract. */
    fun changeContract(bean: ExchangeBean?) {
        // The old contract is unsubscribed before the field changes; otherwise its quotes would
        // keep arriving after the switch.
        subscribe("8")
        exchange = bean
        subscribe("7")
        binding.tvTitle.text = bean?.contractName
        adapter.setExchange(bean)
    }

    /** Leaves the trade page for the quote page. */
    fun closeTrade() {
        binding.viewPager.currentItem = 0
    }

    /** A period picked on the K-line goes to the orders page's title and the trade page. */
    override fun onPeriodChanged(period: KlinePeriodBean) {
        adapter.setKlinePeriod(period)
        adapter.setHistoryPeriod(period)
    }

    /** Tells the holding (1) and orders (2) pages whether they are the page shown: visible and active, or neither. */
    private inner class PageShownListener : ViewPager.SimpleOnPageChangeListener() {
        /**
         * Position 1 makes the holding page visible and active and turns the orders page off; any
         * other position, such as 0 or 3, turns both off.
         */
        override fun onPageSelected(position: Int) = listOf(1, 2).forEach {
            adapter.setFragmentVisible(position == it, adapter.getItem(it))
            adapter.setFragmentActive(position == it, adapter.getItem(it))
        }
    }

    /**
     * MAIN delivery lets the adapter change views whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMarket(event: MarketWsEvent) {
        event.webSocketBean?.let { adapter.updateMarketData(it) }
    }
}

package com.peltalix.www.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.peltalix.www.adapter.OrderTabAdapter
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.databinding.FuturesDetailBinding
import com.peltalix.www.event.MarketWsEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** One contract (extra "bean"): quote, holding, orders and trade pages; extra "index" picks the first page. */
class FuturesDetailActivity : FragmentActivity() {
    lateinit var binding: FuturesDetailBinding
    private val adapter by lazy { OrderTabAdapter(supportFragmentManager) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FuturesDetailBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)
        binding.viewPager.adapter = adapter
        @Suppress("DEPRECATION")
        changeContract(intent.getParcelableExtra("bean"))
        binding.viewPager.currentItem = intent.getIntExtra("index", 0)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /** Switches every page to another contract. */
    fun changeContract(bean: ExchangeBean?) {
        binding.tvTitle.text = bean?.contractName
        adapter.setExchange(bean)
    }

    /** Leaves the trade page for the quote page. */
    fun closeTrade() {
        binding.viewPager.currentItem = 0
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMarket(event: MarketWsEvent) {
        event.webSocketBean?.let { adapter.updateMarketData(it) }
    }
}

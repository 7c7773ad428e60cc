package com.peltalix.www.trade

import androidx.fragment.app.FragmentActivity
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import com.peltalix.www.TestServer
import com.peltalix.www.waitFor
import com.peltalix.www.app.AppCache
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.app.PositionCache
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.fragment.TradeFragment
import com.peltalix.www.webSocket.TradeWebSocketClient
import com.peltalix.www.webSocket.WebSocketClient
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** The trade panel shown for a main contract of the stub server, its user signed in and its quote at hand. */
@Config(qualifiers = "w360dp-h800dp")
abstract class TradeTestBase {
    lateinit var bean: ExchangeBean
    lateinit var trade: TradeFragment
    val code get() = bean.contractCode!!

    fun open(user: String) {
        TestServer.freshBus()
        val contract = TestServer.start().market.contracts.first { it.main == 1 }
        bean = Gson().fromJson(contract.exchangeJson().toJSONString(), ExchangeBean::class.java)
        AppCache.saveContract(bean.contractCode + bean.isMainConnection, bean)
        TestServer.login(user)
        Hawk.put("orderConfirm", false)
        TradeWebSocketClient.getInstance().send("1001", JSONObject(), "1")
        waitFor("the user's positions") { PositionCache.getPositions().all { it.userId == user } }
        WebSocketClient.instance.send("7", code)
        waitFor("a quote") { MarketDataManager.getMarketData(code)?.data != null }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        trade = TradeFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, trade).commitNow()
        trade.setExchange(bean)
    }


    /** Sends an order of this contract straight to the trade socket. */
    fun order(direction: String, priceType: String, price: Double, volume: Int) {
        val d = JSONObject().fluentPut("contractId", code).fluentPut("direction", direction).fluentPut("openOffset", 1)
            .fluentPut("priceType", priceType).fluentPut("price", price).fluentPut("volume", volume.toString())
        TradeWebSocketClient.getInstance().send("2500", d, "2")
    }
}

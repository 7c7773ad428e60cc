/*
 * Shared setup for the trade tests. open resets the bus, starts TestServer, loads the contract
 * list through the API, signs the user in, and waits for that user's positions and a quote before
 * building FuturesDetailActivity with the contract, so trade has data when a test begins. order
 * sends an order for the same contract straight over the trade socket, bypassing the UI. open must
 * run before bean, code, trade, detail or order are used, because the lateinit fields are set only
 * there.
 */
package com.peltalix.www.trade

import android.content.Intent
import com.alibaba.fastjson.JSONObject
import com.orhanobut.hawk.Hawk
import com.peltalix.www.TestServer
import com.peltalix.www.waitFor
import com.peltalix.www.activity.FuturesDetailActivity
import com.peltalix.www.app.ExchangeListCache
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.app.PositionCache
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.fragment.TradeFragment
import com.peltalix.www.http.ApiClient
import com.peltalix.www.webSocket.TradeWebSocketClient
import com.peltalix.www.webSocket.WebSocketClient
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The detail's trade page for the first main connection of the stub server's contract list, its user signed in and its quote at hand. */
@Config(qualifiers = "w360dp-h800dp")
abstract class TradeTestBase {
    lateinit var bean: ExchangeBean
    lateinit var trade: TradeFragment
    lateinit var detail: ActivityController<FuturesDetailActivity>
    val code get() = bean.contractCode!!

    fun open(user: String) {
        TestServer.freshBus()
        TestServer.start()
        ExchangeListCache.setContractList(runBlocking { ApiClient.getApi(null).contracts().data })
        bean = ExchangeListCache.getContractList()!!.first { it.isMainConnection == 1 }
        TestServer.login(user)
        Hawk.put("orderConfirm", false)
        TradeWebSocketClient.getInstance().send("1001", JSONObject(), "1")
        // all() holds on an empty list, so a user with no positions passes at once, while
        // positions left from another user hold the wait back.
        waitFor("the user's positions") { PositionCache.getPositions().all { it.userId == user } }
        WebSocketClient.instance.send("7", code)
        waitFor("a quote") { MarketDataManager.getMarketData(code)?.data != null }
        detail = Robolectric.buildActivity(FuturesDetailActivity::class.java, Intent().putExtra("bean", bean).putExtra("index", 3)).setup()
        trade = detail.get().supportFragmentManager.fragments.filterIsInstance<TradeFragment>().single()
    }


    /** Sends an order of this contract straight to the trade socket. */
    fun order(direction: String, priceType: String, price: Double, volume: Int) {
        // openOffset is always 1 here; the volume goes as text and the price as a double.
        val d = JSONObject().fluentPut("contractId", code).fluentPut("direction", direction).fluentPut("openOffset", 1)
            .fluentPut("priceType", priceType).fluentPut("price", price).fluentPut("volume", volume.toString())
        TradeWebSocketClient.getInstance().send("2500", d, "2")
    }
}

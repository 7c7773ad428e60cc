/*
 * Checks both sockets end to end against TestServer. The test instance registers on the default
 * EventBus and counts quote and position events into latches, which each test awaits for up to 10
 * seconds. setUp takes the third contract of TestServer's market as the code that both handlers
 * filter on, and tearDown unregisters so later events don't reach this instance.
 */
package com.peltalix.www.webSocket

import com.alibaba.fastjson.JSONObject
import com.peltalix.www.TestServer
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.app.PositionCache
import com.peltalix.www.event.MarketWsEvent
import com.peltalix.www.event.Trade3001WsEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebSocketClientTest {
    /**
     * JUnit 4 builds a new instance for every test, so each test gets fresh latches: three
     * matching quotes, one position.
     */
    private val quotes = CountDownLatch(3)
    private val positions = CountDownLatch(1)
    private lateinit var code: String

    @Subscribe
    fun onQuote(event: MarketWsEvent) {
        if (event.webSocketBean?.data?.cd == code) quotes.countDown()
    }

    @Subscribe
    fun onPositions(event: Trade3001WsEvent) {
        // Counts down on any positions event once the cache holds a 2-lot buy of code, whatever
        // the event itself carries.
        if (PositionCache.getPositions().any { it.contractCode == code && it.volume == "2" && it.direction == "B" }) positions.countDown()
    }

    @Before
    fun setUp() {
        TestServer.freshBus()
        code = TestServer.start().market.contracts[2].code
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(this)

    @Test
    fun subscribedQuotesArriveAsMarketWsEvents() {
        val client = WebSocketClient.instance
        // Waits up to about ten seconds for connectState, skipping the sleep once it is set, then
        // requires connectedFlag, a separate flag.
        repeat(100) { if (!client.connectState.get()) Thread.sleep(100) }
        assertTrue(client.connectedFlag.get())
        client.send("7", "$code,")
        assertTrue(quotes.await(10, TimeUnit.SECONDS))
        assertEquals(code, MarketDataManager.getMarketData(code)!!.data!!.cd)
        client.send("8", code)
    }

    @Test
    fun marketOrderComesBackAsAPosition() {
        TestServer.login("trader" + System.nanoTime())
        val order = JSONObject().fluentPut("contractId", code).fluentPut("direction", "B").fluentPut("openOffset", 1)
            .fluentPut("priceType", "M").fluentPut("volume", "2").fluentPut("price", 0).fluentPut("stopProfitLoss", 0)
        TradeWebSocketClient.getInstance().send("2500", order, "2")
        assertTrue(positions.await(10, TimeUnit.SECONDS))
    }
}

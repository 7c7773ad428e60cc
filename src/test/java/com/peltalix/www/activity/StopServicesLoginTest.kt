/*
 * Drives StopProfitLossActivity, ServicesActivity and the login screens against the stub server.
 * It checks trigger cancellation, the choice of a service and which login screen a signed-out
 * cancel opens. The list and row helpers lay the RecyclerView out at a fixed size so that row
 * views exist to tap, and cancelRow builds on them.
 */
package com.peltalix.www.activity

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.peltalix.www.R
import com.peltalix.www.TestServer
import com.peltalix.www.waitFor
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.OrderCache
import com.peltalix.www.bean.LoginInfo
import com.peltalix.www.bean.Trade3004Bean
import com.peltalix.www.fragment.ServicesListFragment
import com.peltalix.www.fragment.StopProfitLossFragment
import com.peltalix.www.webSocket.TradeWebSocketClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Stop profit / loss orders, the services list and the login screens, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StopServicesLoginTest {
    @Before
    fun setUp() {
        TestServer.freshBus()
        TestServer.start()
    }


    /** The list of the first page of [activity], laid out. */
    private fun list(activity: FragmentActivity): RecyclerView {
        // f0 is the first page's tag under ViewPager2's fragment adapter.
        waitFor("the first page") { activity.supportFragmentManager.findFragmentByTag("f0")?.view != null }
        // The first page is either a stop order list or a services list; any other fragment fails
        // the cast.
        val rv = when (val page = activity.supportFragmentManager.findFragmentByTag("f0")) {
            is StopProfitLossFragment -> page.binding.rvPosition.bindView.rv
            else -> (page as ServicesListFragment).binding.K2
        }
        return rv.apply {
            // An exact 1080 by 1920 measure and layout make the RecyclerView create and bind the
            // rows that fit, so their views can be found and tapped.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
    }

    private fun row(rv: RecyclerView, position: Int): View {
        // Laid out again on each call, since a tap or a push may have changed the adapter after
        // the last pass; !! fails if the row is not on screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Selects row [position] of the waiting tab and taps its cancel. */
    private fun cancelRow(position: Int): FragmentActivity {
        val activity = Robolectric.buildActivity(StopProfitLossActivity::class.java).setup().get()
        val rv = list(activity)
        waitFor("the rows") { rv.adapter!!.itemCount > position }
        // The row is tapped first and looked up again before its cancel is tapped, so the cancel
        // belongs to the freshly laid-out, selected row.
        row(rv, position).performClick()
        row(rv, position).requireViewById<View>(R.id.tv_cancel).performClick()
        return activity
    }

    @Test
    fun cancellingOneTriggerOfASplitOrderKeepsTheOther() {
        val code = TestServer.start().market.contracts.first { it.main == 1 }.code
        TestServer.login("stopper")
        // Emptied so that only this test's order can satisfy the waits below.
        OrderCache.setList(emptyList())
        val trade = TradeWebSocketClient.getInstance()
        // Sent by hand because the shared trade socket may have opened before this login, and a
        // socket opened that way sends no 1001 itself.
        trade.send("1001", JSONObject(), "1")
        // One lot with stop profit and stop loss both at 500 points, so the order gets two
        // triggers.
        trade.send("2500", JSONObject().fluentPut("contractId", code).fluentPut("direction", "B").fluentPut("openOffset", 1)
            .fluentPut("priceType", "M").fluentPut("volume", "1").fluentPut("stopProfitLoss", 1)
            .fluentPut("stopLossPoint", 500).fluentPut("stopProfitPoint", 500), "1")
        // The order reaches OrderCache through a 3004 push.
        waitFor("the stop order") { OrderCache.getList().any { it.state == 0 } }
        val order = OrderCache.getList().first { it.state == 0 }
        assertTrue(order.triggerProfitPrice > 0 && order.triggerLossPrice > 0)

        // Rows: the profit half, then the loss half; cancel the loss half.
        val rv = list(cancelRow(1))
        waitFor("the success toast") { ShadowToast.getTextOfLatestToast() == "operation succeeded" }
        // The list shrinks from two rows to one after the push.
        waitFor("the list rebuilt by the 3004 push") { rv.adapter!!.itemCount == 1 }
        val kept = OrderCache.getList().first { it.orderId == order.orderId }
        assertEquals(0, kept.state)
        assertEquals(order.triggerProfitPrice, kept.triggerProfitPrice, 0.0)
        // Cancelling the loss half sets only its trigger to zero; the order and its profit trigger
        // stay.
        assertEquals(0.0, kept.triggerLossPrice, 0.0)
        assertEquals(order.triggerProfitPrice.toString(), row(rv, 0).requireViewById<TextView>(R.id.tv_profit).text.toString())
    }

    @Test
    fun choosingAServiceStoresItsUrlsAndReturns111() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.requireViewById<View>(R.id.tv_service).performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(ServicesActivity::class.java.name, request.intent.component!!.className)

        val services = Robolectric.buildActivity(ServicesActivity::class.java, request.intent).setup().get()
        val rv = list(services)
        // The expected row 0 is the real-type service whose app name comes first in string order.
        val chosen = AppSettings.getBancoRealItems()!!.filter { it.type == "real" }.minBy { it.app.name }
        row(rv, 0).performClick()
        assertEquals(chosen.app.restful, AppSettings.getRestful())
        assertEquals(chosen.quote.restful, AppSettings.getQuoteUrl())
        assertEquals(chosen.quote.websocket, AppSettings.getMainWebsocketUrl())
        assertEquals(chosen.app.websocket, AppSettings.getAppWebsocketUrl())
        assertEquals(chosen.app.name, LoginCache.getServiceName())
        assertEquals(111, shadowOf(services).resultCode)
        assertTrue(services.isFinishing)

        // The result is handed to the login screen by hand, and its service label must then show
        // the chosen name.
        shadowOf(login).receiveResult(request.intent, 111, shadowOf(services).resultIntent)
        assertEquals(chosen.app.name, login.requireViewById<TextView>(R.id.tv_service).text.toString())
    }

    @Test
    fun notSignedInReplyOpensTheRightLoginScreen() {
        // Signed out, so the cancel cannot succeed and a login screen is expected instead.
        LoginCache.setUser(null)
        val order = Trade3004Bean("S-none", "X", 0, 100.0, 0.0)
        fun opened(): String {
            // Reseeded on each call so that row 0 exists for cancelRow.
            OrderCache.setList(listOf(order))
            val activity = cancelRow(0)
            waitFor("a login screen") { shadowOf(activity).peekNextStartedActivity() != null }
            return shadowOf(activity).nextStartedActivity.component!!.className
        }
        assertEquals(LoginActivity::class.java.name, opened())

        // With fingerprint sign-in on and a saved login, the same cancel opens the fingerprint
        // screen.
        AppSettings.setFingerprintEnabled(true)
        LoginCache.saveLogin(LoginInfo("finger", ""))
        assertEquals(FingerprintLoginActivity::class.java.name, opened())

        // The fingerprint screen signs the cached account in.
        val finger = Robolectric.buildActivity(FingerprintLoginActivity::class.java).setup().get()
        finger.requireViewById<View>(R.id.tv_fingerprint).performClick()
        waitFor("the sign-in") { LoginCache.getUser()?.loginName == "finger" }
        assertTrue(finger.isFinishing)
    }
}

package com.peltalix.www.activity

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.widget.EditText
import android.view.View
import com.peltalix.www.R
import com.peltalix.www.TestServer
import com.peltalix.www.app.OrderCache
import com.peltalix.www.bean.Trade3004Bean
import com.peltalix.www.bean.Trade3001Bean
import com.peltalix.www.view.SlidView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScratchAccountTest {
    @Test
    fun change() {
        TestServer.start(); TestServer.login("scratch")
        val full = Trade3004Bean("S9", "X", 0, 110.0, 95.0)
        OrderCache.setList(listOf(full))
        val a = Robolectric.buildActivity(ChangeStopProfitLossActivity::class.java,
            Intent().putExtra("bean", full.copy(triggerLossPrice = 0.0))).setup().get()
        println("profit=" + a.requireViewById<EditText>(R.id.et_profit).text + " loss=" + a.requireViewById<EditText>(R.id.et_loss).text)
        a.requireViewById<View>(R.id.tv_confirm).performClick()
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        println("toast=" + ShadowToast.getTextOfLatestToast())
        val b = Robolectric.buildActivity(AddStopProfitLossActivity::class.java, Intent().putExtra("bean", Trade3001Bean("u", "CL"))).setup().get()
        println("add ok " + b.window.decorView)
        val s = Robolectric.buildActivity(ServicesActivity::class.java).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val slid = s.requireViewById<SlidView>(R.id.L2)
        println("slid h=" + slid.height)
        slid.layout(0, 0, 24, 260)
        slid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 115f, 0))
        println("done")
    }
}

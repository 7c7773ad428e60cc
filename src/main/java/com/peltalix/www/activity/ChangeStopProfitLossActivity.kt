/*
 * Looks up the order to change, fills the shared stop form with its current triggers and sends the
 * change when the user confirms. showStopForm is the form that both this screen and the add screen
 * use: it inflates the layout, reads the two prices when confirm is tapped, runs the caller's
 * request in the activity's lifecycle scope and turns any thrown error into a reply, so success
 * and failure reach the same toast.
 */
package com.peltalix.www.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.alibaba.fastjson.JSONObject
import com.peltalix.www.R
import com.peltalix.www.app.OrderCache
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.Trade3004Bean
import com.peltalix.www.http.ApiClient
import com.peltalix.www.utils.ToastUtils
import http.HttpErrorMapper
import kotlinx.coroutines.launch

/** Changes the trigger prices of the stop order in extra "bean" (a blank price clears that trigger). */
class ChangeStopProfitLossActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bean = intent.getSerializableExtra("bean") as Trade3004Bean
        // A row of a split order carries one trigger only: edit the whole order as cached.
        val order = OrderCache.getList().firstOrNull { it.orderId == bean.orderId } ?: bean
        showStopForm("${order.contractCode}  ${order.volume}", order.triggerProfitPrice, order.triggerLossPrice) { profit, loss ->
            val con = JSONObject().fluentPut("orderId", order.orderId).fluentPut("volume", order.volume)
                .fluentPut("timeConditionType", order.timeConditionType.toString())
                .fluentPut("triggerProfitPrice", profit).fluentPut("triggerLossPrice", loss)
            ApiClient.getService(this).modifyStopProfitLoss(con)
        }
    }
}

/**
 * Shows [title] and the profit and loss trigger prices (0.0 leaves a field blank); confirm hands the typed prices
 * (0.0 for a blank) to [send], toasts its reply and finishes on success.
 */
internal fun FragmentActivity.showStopForm(title: String, profitPrice: Double, lossPrice: Double, send: suspend (Double, Double) -> HttpResult<Any>) {
    setContentView(R.layout.activity_change_stop)
    val profit = requireViewById<EditText>(R.id.et_profit)
    val loss = requireViewById<EditText>(R.id.et_loss)
    requireViewById<TextView>(R.id.tv_order).text = title
    // Zero marks an unset trigger, so a stored trigger of exactly 0.0 shows as an empty field.
    if (profitPrice != 0.0) profit.setText(profitPrice.toString())
    if (lossPrice != 0.0) loss.setText(lossPrice.toString())
    requireViewById<TextView>(R.id.tv_confirm).setOnClickListener {
        lifecycleScope.launch {
            val r = try {
                // Text that does not parse, such as an empty field or "1.2.3", is sent as 0.0, the
                // same as a blank field.
                send(profit.text.toString().toDoubleOrNull() ?: 0.0, loss.text.toString().toDoubleOrNull() ?: 0.0)
            } catch (t: Throwable) {
                // Any failure, from the network or elsewhere, becomes an HttpResult from
                // HttpErrorMapper, so the toast below reports it.
                HttpErrorMapper.map(this@showStopForm, t)
            }
            ToastUtils.showToast(if (r.errorCode == 0) getString(R.string.operation_succeeded) else r.message)
            // On failure the screen stays open, so the prices can be corrected and confirmed
            // again.
            if (r.errorCode == 0) finish()
        }
    }
}

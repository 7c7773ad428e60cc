package com.peltalix.www.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.alibaba.fastjson.JSONObject
import com.peltalix.www.R
import com.peltalix.www.app.AppCache2
import com.peltalix.www.bean.Trade3004Bean
import com.peltalix.www.http.ApiClient
import com.peltalix.www.utils.ToastUtils
import http.HttpErrorMapper
import kotlinx.coroutines.launch

/** Changes the trigger prices of the stop order in extra "bean" (a blank price clears that trigger). */
class ChangeStopProfitLossActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_stop)
        val bean = intent.getSerializableExtra("bean") as Trade3004Bean
        // A row of a split order carries one trigger only: edit the whole order as cached.
        val order = AppCache2.OrderCache.getOrderList().firstOrNull { it.orderId == bean.orderId } ?: bean
        val profit = requireViewById<EditText>(R.id.et_profit)
        val loss = requireViewById<EditText>(R.id.et_loss)
        requireViewById<TextView>(R.id.tv_order).text = "${order.contractCode}  ${order.volume}"
        if (order.triggerProfitPrice != 0.0) profit.setText(order.triggerProfitPrice.toString())
        if (order.triggerLossPrice != 0.0) loss.setText(order.triggerLossPrice.toString())
        requireViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            val con = JSONObject().fluentPut("orderId", order.orderId).fluentPut("volume", order.volume)
                .fluentPut("timeConditionType", order.timeConditionType.toString())
                .fluentPut("triggerProfitPrice", profit.text.toString().toDoubleOrNull() ?: 0.0)
                .fluentPut("triggerLossPrice", loss.text.toString().toDoubleOrNull() ?: 0.0)
            lifecycleScope.launch {
                val r = try {
                    ApiClient.getService(this@ChangeStopProfitLossActivity).modifyStopProfitLoss(con)
                } catch (t: Throwable) {
                    HttpErrorMapper.fromThrowable(this@ChangeStopProfitLossActivity, t)
                }
                ToastUtils.showToast(if (r.errorCode == 0) getString(R.string.operation_succeeded) else r.message)
                if (r.errorCode == 0) finish()
            }
        }
    }
}

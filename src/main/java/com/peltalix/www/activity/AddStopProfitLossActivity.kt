/*
 * Reads the position from the intent and shows the shared stop form with both trigger fields
 * empty. On confirm it posts the position id, its volume and the typed trigger prices. The form
 * handles the toast and closing; this screen only adds opening the stop order list when the
 * reply's errorCode is 0, and that runs before the form finishes itself.
 */
package com.peltalix.www.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.alibaba.fastjson.JSONObject
import com.peltalix.www.bean.Trade3001Bean
import com.peltalix.www.http.ApiClient

/** Sets a stop profit / loss order for the position in extra "bean" (a blank price sets no trigger of that kind), then opens the stop orders. */
class AddStopProfitLossActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is required: a missing or differently typed value throws on this cast.
        val p = intent.getSerializableExtra("bean") as Trade3001Bean
        showStopForm("${p.contractName ?: p.contractCode}  ${p.direction}  ${p.volume}  ${p.tradePrice}", 0.0, 0.0) { profit, loss ->
            val con = JSONObject().fluentPut("positionId", p.positionId).fluentPut("volume", p.volume)
                .fluentPut("triggerProfitPrice", profit).fluentPut("triggerLossPrice", loss)
            ApiClient.getService(this).addStopProfitLoss(con)
                .also { if (it.errorCode == 0) startActivity(Intent(this, StopProfitLossActivity::class.java)) }
        }
    }
}

package com.peltalix.www.activity

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.peltalix.www.bean.Trade3001Bean

/** Shows the position in extra "bean" that a stop profit / loss order is to be set for. */
class AddStopProfitLossActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val p = intent.getSerializableExtra("bean") as Trade3001Bean
        setContentView(TextView(this).apply { text = "${p.contractName ?: p.contractCode}  ${p.direction}  ${p.volume}  ${p.tradePrice}" })
    }
}

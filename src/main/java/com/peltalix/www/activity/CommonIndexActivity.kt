/*
 * Builds one tappable row per index name from two string arrays into the shared list layout, main
 * indexes first, and hands the tapped name back to the caller as the result.
 */
package com.peltalix.www.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.peltalix.www.R

/** The chart's indexes: the main-chart ones, then the sub-chart ones; the one tapped is the result ("name"). */
class CommonIndexActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kline_list)
        val items = requireViewById<LinearLayout>(R.id.kline_list_items)
        (resources.getStringArray(R.array.kline_main_indexes) + resources.getStringArray(R.array.kline_sub_indexes)).forEach {
            items.addView(TextView(this).apply {
                text = it
                setPadding(32, 24, 32, 24)
                // Because the click parameter is named _, it still refers to this row's index
                // name, which becomes the result.
                setOnClickListener { _ ->
                    setResult(RESULT_OK, Intent().putExtra("name", it))
                    finish()
                }
            })
        }
    }
}

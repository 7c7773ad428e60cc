/*
 * Lists the periods from AppSettings as tappable rows and stores the tapped one in LoginCache. It
 * returns RESULT_OK without data, so the caller reads the new default from LoginCache.
 */
package com.peltalix.www.activity

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.peltalix.www.R
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache

/** All K-line periods; the one tapped becomes the default period, then the page closes with RESULT_OK. */
class KlinePeriodActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kline_list)
        val items = requireViewById<LinearLayout>(R.id.kline_list_items)
        // A null period list leaves the page empty.
        AppSettings.getPeriodList()?.forEach { period ->
            items.addView(TextView(this).apply {
                text = period.name
                // Padding is in pixels, not dp.
                setPadding(32, 24, 32, 24)
                setOnClickListener {
                    LoginCache.setKlinePeriod(period)
                    setResult(RESULT_OK)
                    finish()
                }
            })
        }
    }
}

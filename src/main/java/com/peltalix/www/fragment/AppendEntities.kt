/*
 * Adds a loaded page of chart entities at the left edge of the KlineFragment chart, or shows a
 * short toast when the page is empty.
 */
package com.peltalix.www.fragment

import android.widget.Toast
import com.github.chart.entities.KEntity
import com.peltalix.www.R

/**
 * Non-empty pages are added at the chart's left; an empty page only shows a short toast.
 */
internal fun appendEntities(entities: List<KEntity>, fragment: KlineFragment) {
    // The binding is read directly, so this must run while the fragment's view exists.
    if (entities.isNotEmpty()) {
        fragment.binding.klineView.appendLeftKEntities(entities)
    } else {
        Toast.makeText(fragment.mContext, fragment.getString(R.string.V3), Toast.LENGTH_SHORT).show()
    }
}

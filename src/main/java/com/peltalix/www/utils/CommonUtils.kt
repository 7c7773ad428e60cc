/*
 * Helpers for strings and for lists that are redrawn often.
 */
package com.peltalix.www.utils

import android.content.Context
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

/** Small helpers shared by the pages. */
object CommonUtils {
    fun getString(ctx: Context, @StringRes id: Int): String = ctx.getString(id)

    /** Sets up a list whose rows are redrawn often (quotes): fixed size, no change animation. */
    fun initRecyclerView(rv: RecyclerView) {
        // The list's own size does not depend on its adapter's content, so item changes skip a
        // full relayout.
        rv.setHasFixedSize(true)
        // With no animator, an updated row is redrawn at once instead of cross-fading on every
        // quote.
        rv.itemAnimator = null
    }
}

// Stand-in for BRVAH 3's BaseViewHolder: the row view with its child views found by id.
package com.chad.library.adapter.base.viewholder

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun <T : View> getView(@IdRes id: Int): T = itemView.requireViewById<T>(id)

    fun setText(@IdRes id: Int, text: CharSequence?): BaseViewHolder = apply { getView<TextView>(id).text = text }
    fun setTextColor(@IdRes id: Int, color: Int): BaseViewHolder = apply { getView<TextView>(id).setTextColor(color) }
    fun setGone(@IdRes id: Int, gone: Boolean): BaseViewHolder =
        apply { getView<View>(id).visibility = if (gone) View.GONE else View.VISIBLE }
}

// Stand-in for BRVAH 3's BaseQuickAdapter (com.github.CymChad:BaseRecyclerViewAdapterHelper): a list adapter of one
// row layout, with item, long and child click listeners; only the members the app calls.
package com.chad.library.adapter.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder

abstract class BaseQuickAdapter<T, VH : BaseViewHolder>(
    @LayoutRes private val layoutResId: Int,
    data: MutableList<T>? = null,
) : RecyclerView.Adapter<VH>() {
    var data: MutableList<T> = data ?: arrayListOf()
    private var onItemClickListener: OnItemClickListener? = null
    private var onItemLongClickListener: OnItemLongClickListener? = null
    private var onItemChildClickListener: OnItemChildClickListener? = null
    private val childClickViewIds = LinkedHashSet<Int>()
    private var recyclerView: RecyclerView? = null

    protected abstract fun convert(holder: VH, item: T)

    /** A partial redraw (notifyItemChanged with a payload); by default the whole row is drawn again. */
    protected open fun convert(holder: VH, item: T, payloads: List<Any>) = convert(holder, item)

    /**
     * Counts only data here; BRVAH's adapter also counts its header, footer, empty and load-more
     * views.
     */
    override fun getItemCount() = data.size

    open fun getItem(position: Int): T = data[position]

    open fun getItemPosition(item: T?): Int = if (item == null) -1 else data.indexOf(item)

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Always a plain BaseViewHolder cast to VH here, whereas BRVAH builds the VH subclass by
        // reflection, so a subclass holder type is never created by this stub.
        val holder = BaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)) as VH
        holder.itemView.setOnClickListener { v ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClickListener?.onItemClick(this, v, position)
        }
        holder.itemView.setOnLongClickListener { v ->
            val position = holder.bindingAdapterPosition
            position != RecyclerView.NO_POSITION && onItemLongClickListener?.onItemLongClick(this, v, position) == true
        }
        for (id in childClickViewIds) {
            holder.itemView.findViewById<View>(id)?.setOnClickListener { v ->
                val position = holder.bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) onItemChildClickListener?.onItemChildClick(this, v, position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: VH, position: Int) = convert(holder, getItem(position))

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) convert(holder, getItem(position)) else convert(holder, getItem(position), payloads)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    /** The view [viewId] of the row at [position], or null while that row is not laid out. */
    fun getViewByPosition(position: Int, @IdRes viewId: Int): View? =
        recyclerView?.findViewHolderForLayoutPosition(position)?.itemView?.findViewById(viewId)

    /** Replaces the rows with a copy of [list] (none for null), keeping the same [data] list. */
    open fun setList(list: Collection<T>?) {
        val items = list?.toList()
        data.clear()
        if (items != null) data.addAll(items)
        notifyDataSetChanged()
    }

    open fun replaceData(newData: Collection<T>) = setList(newData)

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener?) {
        onItemLongClickListener = listener
    }

    fun setOnItemChildClickListener(listener: OnItemChildClickListener?) {
        onItemChildClickListener = listener
    }

    fun addChildClickViewIds(@IdRes vararg ids: Int) {
        childClickViewIds.addAll(ids.toList())
    }
}

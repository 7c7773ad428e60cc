/*
 * Binds the name of each service item's app into its row.
 */
package com.peltalix.www.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.peltalix.www.R
import com.peltalix.www.bean.ServiceItem

/** The selectable services, by name. */
class ServicesAdapter(data: MutableList<ServiceItem>?) :
    BaseQuickAdapter<ServiceItem, BaseViewHolder>(R.layout.item_service, data) {

    override fun convert(holder: BaseViewHolder, item: ServiceItem) {
        // Only app.name is shown; the item's other fields are not bound here.
        holder.setText(R.id.tv_service_name, item.app.name)
    }
}

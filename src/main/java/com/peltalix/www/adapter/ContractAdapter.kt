/*
 * Fills each cell of the contract picker with that contract's display name.
 */
package com.peltalix.www.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.peltalix.www.R
import com.peltalix.www.bean.ExchangeBean

/** The contracts of the trade panel's contract picker, one name per cell (main contracts by product name and fa). */
class ContractAdapter(data: MutableList<ExchangeBean>?) :
    BaseQuickAdapter<ExchangeBean, BaseViewHolder>(R.layout.item_contract, data) {

    override fun convert(holder: BaseViewHolder, item: ExchangeBean) {
        // Example: a contract with flag 0 shows its contract name; with any other flag it shows
        // the product name followed by the fa string.
        val name = if (item.isMainConnection == 0) item.contractName else item.productName + holder.itemView.context.getString(R.string.fa)
        holder.setText(R.id.contract_name, name)
    }
}

/*
 * Looks up the tv_contract_code, tv_self_select and tv_time_share views of pop_contract_edit once,
 * when bound.
 */
package com.peltalix.www.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.peltalix.www.R

/** Binding of layout pop_contract_edit (ContractEditPopWindow). */
class ContractEditBinding private constructor(private val root: View) : ViewBinding {
    /**
     * Each lookup throws if its id is missing, so bind fails before any field can be used.
     */
    val tvContractCode: TextView = root.requireViewById(R.id.tv_contract_code)
    val tvSelfSelect: TextView = root.requireViewById(R.id.tv_self_select)
    val tvTimeShare: TextView = root.requireViewById(R.id.tv_time_share)

    override fun getRoot(): View = root

    companion object {
        /**
         * attachToParent true makes parent the root, because inflate then returns parent.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.pop_contract_edit, parent, attachToParent))

        @JvmStatic
        fun bind(view: View) = ContractEditBinding(view)
    }
}

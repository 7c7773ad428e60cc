/*
 * Shows a contract's code and a watchlist flag. The caller calls setOption before showing, and on
 * a click reads isSelfSelected to decide between adding and removing. The buttons' click handling
 * is wired by the caller through binding.
 */
package com.peltalix.www.popwindow

import android.content.Context
import com.peltalix.www.R
import com.peltalix.www.databinding.ContractEditBinding
import razerdp.basepopup.BasePopupWindow

/** Long-press popup of a market row: add to / remove from the watchlist, or open the time share. */
class ContractEditPopWindow(context: Context) : BasePopupWindow(context) {
    val binding: ContractEditBinding

    /**
     * Starts false, but the button text only follows it once setOption has run.
     */
    private var option = false

    init {
        setContentView(R.layout.pop_contract_edit)
        binding = ContractEditBinding.bind(contentView)
    }

    fun setContractCode(code: String?) {
        binding.tvContractCode.text = code
    }

    /** Whether the contract is in the watchlist; the first button removes it then, else adds it. */
    fun setOption(option: Boolean) {
        this.option = option
        binding.tvSelfSelect.setText(if (option) R.string.remove_watchlist else R.string.add_watchlist)
    }

    fun isSelfSelected(): Boolean = option
}

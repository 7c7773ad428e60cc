/*
 * Shows the cached Trade3000 order list in a recycler and lets the user cancel one order over the
 * trade WebSocket. The list is parsed from LoginCache by TradeListParser, with every isSelect
 * cleared, in initData and again when a Trade3000WsEvent arrives on the main thread. Tapping an
 * order in state 1, 2, 4, 9 or 10 makes it the single selection. Tapping child view M0 records
 * that order's position and delegateId and opens a confirm popup whose confirm action runs
 * cancelSelectedOrder, which rechecks the recorded pair against the current list.
 */
package com.peltalix.www.fragment

import android.annotation.SuppressLint
import base.BaseBindingFragment
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.peltalix.www.R
import com.peltalix.www.adapter.TradeOrderAdapter
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.TradeListParser
import com.peltalix.www.bean.Trade3000Bean
import com.peltalix.www.databinding.PositionBinding
import com.peltalix.www.event.Trade3000WsEvent
import com.peltalix.www.popwindow.DefaultPopWindow
import com.peltalix.www.utils.ToastUtils
import com.peltalix.www.webSocket.TradeWebSocketClient
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@SuppressLint("NotifyDataSetChanged")
class EntrustFragment(private val layoutRes: Int = R.layout.i0) :
    BaseBindingFragment<PositionBinding>() {
    /**
     * Recorded together with selectedPosition by the child click and compared again before
     * sending, so a refresh in between cannot cancel a different order.
     */
    private var selectedDelegateId: String = ""
    private var selectedPosition = 1
    /**
     * Built on first use because it needs mContext; in this class its confirm action is the only
     * caller of cancelSelectedOrder.
     */
    private val popWindowInstance: DefaultPopWindow by lazy {
        DefaultPopWindow(mContext).apply {
            setContent(getString(R.string.B), getString(R.string.u0))
            setOnConfirmListener(object : DefaultPopWindow.OnConfirmListener {
                override fun onConfirm() {
                    cancelSelectedOrder()
                }
            })
        }
    }
    private val adapterInstance: TradeOrderAdapter by lazy {
        TradeOrderAdapter(null).apply {
            addChildClickViewIds(R.id.M0)
            this.setOnItemClickListener { _, _, position ->
                val items = getAdapter().data
                val status = getAdapter().data[position].state

                // Only these states accept selection; taps on orders in any other state change
                // nothing.
                if(status==1 || status == 2 || status == 4 ||
                    status == 9 || status == 10)
                {
                    // Toggle the tapped order and clear every other selection
                    for (i in 0 until items.size) {
                        if (i == position) items[position].isSelect = !items[position].isSelect
                        else items[i].isSelect = false
                    }
                    getAdapter().notifyDataSetChanged()
                }
            }
            this.setOnItemChildClickListener { _, _, position ->
                selectedPosition = position
                val state = getAdapter().data[position].state
                // Same state set as the item tap; any other state shows a toast and opens no
                // popup, while selectedPosition has already been overwritten above.
                if(
                    state!=1 && state != 2 && state != 4 &&
                    state != 9 && state != 10)
                {
                    ToastUtils.showToast(getString(R.string.Z1))
                    return@setOnItemChildClickListener
                }
                selectedDelegateId = getAdapter().getItem(position).delegateId
                getPopWindow().setContent("", getString(R.string.F4))
                getPopWindow().showPopupWindow()
            }
        }
    }

    // Sends the cancel request only if the selected order is still at the selected position
    private fun cancelSelectedOrder() {
        val jsonObj = JSONObject()
        val jsonArray = JSONArray()
        // Example: with three orders and selectedPosition 3, the check 3 <= 3 is true, so the
        // popup is dismissed and nothing is sent.
        if (getAdapter().data.size <= selectedPosition || getAdapter().data[selectedPosition].delegateId != selectedDelegateId) {
            getPopWindow().dismiss()
            return
        }
        jsonArray[0] = selectedDelegateId
        jsonObj["delegateIdList"] = jsonArray
        TradeWebSocketClient.getInstance().send("2501", jsonObj, "6")
    }

    override fun onResume() {
        super.onResume()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun actionTrade3000(event: Trade3000WsEvent?) {
        if (event != null) {
            val webSocketBean = event.webSocketBean
            if (webSocketBean != null) {
                // An event with an empty serialNum reloads the list at once; otherwise the list is
                // reloaded only on an event with bLast set.
                if (webSocketBean.serialNum.isEmpty()) {
                    val entrustData = TradeListParser.parseTrade3000List(LoginCache.getTrade3000Data())
                    entrustData.forEach {
                        it.isSelect = false
                    }
                    // Replacing the list drops every selection, and an open popup's recorded
                    // position may now point at another order, which the check in
                    // cancelSelectedOrder catches.
                    getAdapter().setList(entrustData)
                } else {
                    if (webSocketBean.bLast) {
                        val entrustData = TradeListParser.parseTrade3000List(LoginCache.getTrade3000Data())
                        entrustData.forEach {
                            it.isSelect = false
                        }
                        getAdapter().setList(entrustData)
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return layoutRes
    }

    override fun onStatusChanged(status: Int) {
    }

    override fun initData() {
        val entrustData = TradeListParser.parseTrade3000List(LoginCache.getTrade3000Data())
        entrustData.forEach {
            it.isSelect = false
        }
        getAdapter().setList(entrustData)
    }

    private fun getPopWindow(): DefaultPopWindow {
        return popWindowInstance
    }

    private fun getAdapter(): TradeOrderAdapter {
        return adapterInstance
    }

    override fun initView() {
        // First access builds the adapter lazily, which also registers its item and child click
        // listeners.
        binding.K2.adapter = getAdapter()
    }
}

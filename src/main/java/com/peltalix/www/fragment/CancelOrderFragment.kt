/*
 * Lists the account's cancellable orders and sends a cancel request over the trade websocket for
 * one chosen row. The rows come from TradeDataManager, filtered to states 1, 2, 4, 9 and 10. The
 * list is rebuilt in loadData and again when a Trade3000WsEvent arrives with an empty serial
 * number or marked last. Tapping child view M0 saves the row's position and delegateId and opens
 * the confirmation popup, whose confirm runs sendCancelRequest. Tapping a row elsewhere only
 * toggles selection.
 */
package com.peltalix.www.fragment

import base.BaseBindingFragment
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.peltalix.www.R
import com.peltalix.www.adapter.CancelOrderAdapter
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.TradeDataManager
import com.peltalix.www.bean.Trade3000Bean
import com.peltalix.www.databinding.PositionBinding
import com.peltalix.www.event.Trade3000WsEvent
import com.peltalix.www.popwindow.DefaultPopWindow
import com.peltalix.www.webSocket.TradeWebSocketClient
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 功能：撤单
 */
class CancelOrderFragment(private val layoutRes: Int = R.layout.i0) :
    BaseBindingFragment<PositionBinding>() {

    /**
     * Built on first use; its text is overwritten just before each show.
     */
    private val popWindow: DefaultPopWindow by lazy {
        DefaultPopWindow(mContext).apply {
            setContent(
                getString(R.string.B),
                getString(R.string.u0)
            )
            setOnConfirmListener {
                sendCancelRequest()
            }
        }
    }
    private val adapter by lazy {
        CancelOrderAdapter(null).apply {
            addChildClickViewIds(R.id.M0)
            // Keeps at most one row selected: with A selected, tapping B clears A and selects B,
            // and tapping B again clears it.
            setOnItemClickListener { _, _, position ->
                data.forEachIndexed { index, trade3000Bean ->
                    if (index == position) {
                        data[position].isSelect = !data[position].isSelect
                    } else {
                        data[index].isSelect = false
                    }
                }
                this.notifyDataSetChanged()
            }
            // Position and delegateId are saved together so sendCancelRequest can tell whether the
            // list changed between tap and confirm.
            setOnItemChildClickListener { adapter, view, position ->
                selectedPosition = position
                // 记录要撤单的委托单号
                selectedDelegateId = this.getItem(position).delegateId
                popWindow.setContent("", getString(R.string.F4))
                popWindow.show()
            }
        }
    }

    // 当前选中的委托单下标
    private var selectedPosition = 1

    private var selectedDelegateId = ""

    /**
     * 发送撤单请求
     */
    private fun sendCancelRequest() {
        // 选中的单子
        val selectOrderNo = JSONArray()
        val jsonObject = JSONObject()
        // 下标错位了
        if (adapter.data.size <= selectedPosition || adapter.data[selectedPosition].delegateId != selectedDelegateId) {
            // Reached when a refresh replaced the list, so the saved position is out of range or
            // now holds another order; the popup closes and nothing is sent.
            popWindow.dismiss()
            return
        }

        // delegateIdList carries just the one saved delegateId.
        selectOrderNo[0] = selectedDelegateId
        jsonObject["delegateIdList"] = selectOrderNo
        TradeWebSocketClient.getInstance().send("2501", jsonObject, "6")
    }

    /**
     * 报单消息返回处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun actionTrade3000(event: Trade3000WsEvent?) {
        event?.webSocketBean?.let {
            // An empty serial number reloads the list at once.
            if (it.serialNum == "") {
                val list: List<Trade3000Bean> = TradeDataManager
                    .getOrders(LoginCache.getAccount())
                    .filter { bean ->
                        bean.state == 1 || bean.state == 2 || bean.state == 4 || bean.state == 9 || bean.state == 10
                    }
                // Selection is reset on each bean before display, so a reload never shows a stale
                // selection.
                list.forEach { bean -> bean.isSelect = false }
                adapter.setList(list)
                return
            }
            // 是最后一项
            if (it.bLast) {
                // For other messages only the one flagged last reloads, so a batch rebuilds the
                // list once.
                val list: List<Trade3000Bean> = TradeDataManager
                    .getOrders(LoginCache.getAccount())
                    .filter { bean ->
                        bean.state == 1 || bean.state == 2 || bean.state == 4 || bean.state == 9 || bean.state == 10
                    }
                list.forEach { bean -> bean.isSelect = false }
                adapter.setList(list)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun getLayoutId(): Int = layoutRes

    override fun loadData() {
        // Same state filter and selection reset as the websocket handler.
        val list: List<Trade3000Bean> = TradeDataManager
            .getOrders(LoginCache.getAccount())
            .filter { bean -> bean.state == 1 || bean.state == 2 || bean.state == 4 || bean.state == 9 || bean.state == 10 }
        list.forEach { bean -> bean.isSelect = false }
        adapter.setList(list)
    }

    override fun initView() {
        binding.recyclerView.adapter = adapter
    }

    override fun onStatusChanged(status: Int) {

    }

}

/*
 * Shows the user's stop-profit and stop-loss orders from OrderCache in a list and lets the user
 * modify or cancel them. The "index" bundle argument picks which orders appear: 0 shows state 0,
 * and any other value shows states 1 and 2. processData splits an order that has both trigger
 * prices into two rows, one per price. The list is rebuilt in loadOrders and on every
 * Trade3004WsEvent. Cancel and modify requests run on the IO dispatcher, and handleResult turns
 * their error codes into toasts, log lines or a login screen.
 */
package com.peltalix.www.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import base.BaseBindingFragment
import com.alibaba.fastjson.JSONObject
import com.chad.library.adapter.base.BaseQuickAdapter
import com.orhanobut.hawk.Hawk
import com.peltalix.www.R
import com.peltalix.www.activity.ChangeStopProfitLossActivity
import com.peltalix.www.activity.FingerprintLoginActivity
import com.peltalix.www.activity.LoginActivity
import com.peltalix.www.adapter.StopOrderAdapter
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.app.OrderCache
import com.peltalix.www.bean.HttpResult
import com.peltalix.www.bean.Trade3004Bean
import com.peltalix.www.databinding.FragmentPositionBinding
import com.peltalix.www.event.Trade3004WsEvent
import com.peltalix.www.http.ApiClient
import com.peltalix.www.utils.LogUtils
import com.peltalix.www.utils.ToastUtils
import http.HttpErrorMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * layoutResId defaults to fragment_position and is returned unchanged by getLayoutId.
 */
class StopProfitLossFragment(
    private val layoutResId: Int = R.layout.fragment_position
) : BaseBindingFragment<FragmentPositionBinding>() {

    /**
     * tv_modify and tv_cancel must be registered as child click ids or onChildClick never fires
     * for them; both listeners ignore their adapter argument and use this lazy adapter.
     */
    private val adapter by lazy {
        StopOrderAdapter(null).apply {
            addChildClickViewIds(R.id.tv_modify, R.id.tv_cancel)
            setOnItemClickListener { adapter, view, position -> onItemSelect(adapter, view, position) }
            setOnItemChildClickListener { adapter, view, position -> onChildClick(adapter, view, position) }
        }
    }
    /**
     * Set only in applyTitleText; 0 selects the state-0 list and enables row selection, any other
     * value selects states 1 and 2.
     */
    private var mIndex = 0
    /**
     * Written by the cancel click just before the request and read by requestModify: 1 when the
     * tapped row has no profit price (a loss row), so the profit half is kept; 0 keeps the loss
     * half.
     */
    private var mType = 0

    override fun getLayoutId() = layoutResId

    override fun applyTitleText() {
        // Bundle.getInt returns 0 when "index" is absent, so a missing argument shows the state-0
        // list.
        mIndex = bundle.getInt("index")
        if (mIndex == 0) {
            binding.rvPosition.setStopProfitLossText(getString(R.string.s_cjsj1))
        } else {
            binding.rvPosition.setStopProfitLossText(getString(R.string.s_cfsj))
        }
    }

    override fun loadOrders() {
        binding.rvPosition.adapter = adapter
        val orderList = OrderCache.getList()
        // Selection flags live on the cached objects, so they are cleared here; otherwise a row
        // selected earlier would reappear selected after a reload.
        for (o in orderList) {
            o.isSelect = false
        }
        if (mIndex == 0) {
            val newList = orderList.filter { it.state == 0 }
            adapter.setList(processData(newList))
        } else {
            val newList = orderList.filter { it.state == 1 || it.state == 2 }
            adapter.setList(processData(newList))
        }
    }

    /**
     * 接收推送数据
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun actionTrade3004(webSocketEvent: Trade3004WsEvent?) {
        // The event payload is only a trigger; rows are re-read from OrderCache, and unlike
        // loadOrders the isSelect flags are not reset.
        if (webSocketEvent == null) return
        if (webSocketEvent.webSocketBean == null) return
        val list = OrderCache.getList()
        if (mIndex == 0) {
            val newList = list.filter { it.state == 0 }
            adapter.setList(processData(newList))
        } else {
            val newList = list.filter { it.state == 1 || it.state == 2 }
            adapter.setList(processData(newList))
        }
    }

    override fun onStatusChanged(status: Int) {}

    private fun onItemSelect(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Tapping a row toggles it and clears all others, so at most one row is selected: with row
        // 1 selected, tapping row 1 leaves none selected, and tapping row 2 leaves only row 2.
        if (mIndex == 0) {
            val items = this.adapter.data
            val size = items.size
            for (i in 0 until size) {
                if (i != position) {
                    items[i].isSelect = false
                } else {
                    items[position].isSelect = !items[position].isSelect
                }
            }
            this.adapter.notifyDataSetChanged()
        }
    }

    private fun onChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Rows come from processData, so data may be a copy with one trigger price zeroed.
        val data = this.adapter.data[position]
        when (view.id) {
            R.id.tv_modify -> {
                val bundle = Bundle().apply {
                    // The bean passed on is the displayed row, which may carry only one of the
                    // order's two prices.
                    putSerializable("bean", data)
                }
                openActivity(ChangeStopProfitLossActivity::class.java, bundle)
            }
            R.id.tv_cancel -> {// 撤单
                val od = this.adapter.data.firstOrNull { it.orderId == data.orderId }
                mType = if (data.triggerProfitPrice == 0.0) 1 else 0
                // Groups the displayed rows by orderId in first-seen order, so two rows of one
                // split order land in the same group.
                val groupList = linkedMapOf<String, MutableList<Trade3004Bean>>()
                val items = this.adapter.data
                for (it in items) {
                    val sameOrderId = groupList.getOrPut(it.orderId) { mutableListOf() }
                    sameOrderId.add(it)
                }
                val list = groupList.values
                var two: List<Trade3004Bean> = emptyList()
                for (l in list) {
                    // A group of two or more rows means processData split an order with both
                    // prices, so cancelling one half becomes a modify that keeps the other half.
                    if (l.size >= 2 && l[0].orderId == od?.orderId) {
                        two = l.take(2)
                        break
                    }
                }
                if (two.size >= 2) {
                    modifyStopOrder(two[0], two[1])
                } else {
                    // Only a row that is not part of a split order is cancelled outright.
                    cancelStopOrder(data)
                }
            }
        }
    }

    private fun cancelStopOrder(w: Trade3004Bean) {
        // A blank orderId returns before the loading indicator is shown.
        if (w.orderId.isBlank()) return
        showLoading()
        lifecycleScope.launch(Dispatchers.Default) {
            // Read before switching threads and possibly null; it is passed to the API and error
            // handling.
            val context = context
            val r = withContext(Dispatchers.IO) { requestCancel(context, w) }
            // An errorCode of 0 means success; non-zero codes were already reported by
            // handleResult, so the failure path only hides the loading indicator.
            if (r.errorCode == 0) {
                withContext(Dispatchers.Main) {
                    dismissLoading()
                    ToastUtils.showToast(getString(R.string.operation_succeeded))
                }
            } else {
                withContext(Dispatchers.Main) {
                    dismissLoading()
                }
            }
        }
    }

    /**
     * Follows the same threading and result flow as cancelStopOrder, but sends a modify for the
     * two halves w and x of one order.
     */
    private fun modifyStopOrder(w: Trade3004Bean, x: Trade3004Bean) {
        showLoading()
        lifecycleScope.launch(Dispatchers.Default) {
            val context = context
            val r = withContext(Dispatchers.IO) { requestModify(context, w, x) }
            if (r.errorCode == 0) {
                withContext(Dispatchers.Main) {
                    dismissLoading()
                    ToastUtils.showToast(getString(R.string.operation_succeeded))
                }
            } else {
                withContext(Dispatchers.Main) {
                    dismissLoading()
                }
            }
        }
    }

    /**
     * A row with at least one zero price passes through. Profit 110 with loss 90 becomes a row
     * with profit 110 and loss 0, followed by a row with profit 0 and loss 90.
     */
    private fun processData(dataList: List<Trade3004Bean>): List<Trade3004Bean> {
        val newData: MutableList<Trade3004Bean> = mutableListOf()
        for (position in dataList.indices) {
            val items = dataList[position]
            if (items.triggerLossPrice == 0.0 || items.triggerProfitPrice == 0.0) {
                newData.add(items)
            } else {
                // 同时设置止盈和止损时拆成两条，各只保留一个价格
                newData.add(items.copy(triggerLossPrice = 0.0))
                newData.add(items.copy(triggerProfitPrice = 0.0))
            }
        }
        return newData
    }

    private suspend fun requestCancel(
        context: Context?,
        w: Trade3004Bean
    ): HttpResult<Any> {
        // Any throwable is mapped by HttpErrorMapper into an HttpResult, so the caller always
        // receives a result to pass through handleResult.
        val v = try {
            val con = JSONObject()
            con.put("orderId", w.orderId)
            ApiClient.getService(context).cancelStopProfitLoss(con)
        } catch (t: Throwable) {
            val result = HttpErrorMapper.map(context, t)
            LogUtils.error("ApiCaller", t.message)
            result
        }
        return handleResult(context, v)
    }

    private suspend fun requestModify(
        context: Context?,
        w: Trade3004Bean,
        x: Trade3004Bean
    ): HttpResult<Any> {
        val v = try {
            val con = JSONObject()
            con.put("orderId", w.orderId)
            val quotationBean = MarketDataManager.getMarketData(w.contractCode)
            // The latest price comes from the cached quote for the contract and falls back to 0.0
            // when none is held.
            val lp = quotationBean?.data?.lp ?: 0.0
            con.put("latestPrice", lp)
            con.put("timeConditionType", w.timeConditionType.toString())
            // Continuing the example, cancelling the loss row sets mType to 1. w is the profit row
            // and x the loss row, so x's profit of 0.0 falls back to w's 110, and the loss price
            // is sent as 0.
            if (mType == 1) {
                con.put(
                    "triggerProfitPrice",
                    if (x.triggerProfitPrice == 0.0) w.triggerProfitPrice else x.triggerProfitPrice
                )
                con.put("triggerLossPrice", 0)
            } else {
                con.put("triggerProfitPrice", 0)
                con.put(
                    "triggerLossPrice",
                    if (x.triggerLossPrice == 0.0) w.triggerLossPrice else x.triggerLossPrice
                )
            }
            // Volume is taken from w; the two halves of a split order share it, since both are
            // copies of one order.
            con.put("volume", w.volume)
            ApiClient.getService(context).modifyStopProfitLoss(con)
        } catch (t: Throwable) {
            val result = HttpErrorMapper.map(context, t)
            LogUtils.error("ApiCaller", t.message)
            result
        }
        return handleResult(context, v)
    }

    private suspend fun handleResult(
        context: Context?,
        v: HttpResult<Any>
    ): HttpResult<Any> {
        // Only non-zero codes are acted on, and v is always returned unchanged. -1 opens login,
        // 500 and 400 show fixed toasts, and 504, 4001 and 4002 are only logged. Any other code
        // toasts its message when that message is not null.
        if (v.errorCode != 0) {
            when (v.errorCode) {
                -1 -> {
                    withContext(Dispatchers.Main) {
                        navigateToLogin(context)
                    }
                }
                500 -> {
                    withContext(Dispatchers.Main) {
                        ToastUtils.showToast("server error")
                    }
                }
                400 -> {
                    withContext(Dispatchers.Main) {
                        ToastUtils.showToast("param error")
                    }
                }
                504 -> LogUtils.warn("断网中，没有网络缓存")
                4000 -> {
                    // The server message for 4000 is toasted only when the stored networkStatus is
                    // 1, which is also the default when nothing is stored.
                    val networkStatus = Hawk.get("networkStatus", 1)
                    if (networkStatus == 1) {
                        withContext(Dispatchers.Main) {
                            ToastUtils.showToast(v.message)
                        }
                    }
                }
                4001 -> LogUtils.warn("网络连接超时或者网络连接不可达")
                4002 -> LogUtils.error("IO异常")
                else -> {
                    val message = v.message
                    if (message != null) {
                        withContext(Dispatchers.Main) {
                            ToastUtils.showToast(message)
                        }
                    }
                }
            }
        }
        return v
    }

    /**
     * Nothing starts when context is null.
     */
    private fun navigateToLogin(context: Context?) {
        if (AppSettings.isFingerprintEnabled()) {
            val historyInfoList = LoginCache.getLoginCaches()
            // Login history that is null or non-empty leads to fingerprint login; only an empty
            // list falls through to the password LoginActivity.
            if (historyInfoList == null || historyInfoList.size != 0) {
                context?.startActivity(Intent(context, FingerprintLoginActivity::class.java))
                return
            }
        }
        context?.startActivity(Intent(context, LoginActivity::class.java))
    }
}

/*
 * Shows one page of futures quotes (watchlist, main contracts, hot contracts, or one exchange's
 * contracts), chosen by the "name" argument, above a horizontal strip of distinct product names
 * that jumps the list to a product's first row. While resumed it subscribes over the websocket to
 * the codes of every contract in exchangeList, retrying every 5 seconds through handler message 2
 * while disconnected, and it unsubscribes on pause. Incoming MarketWsEvent quotes are stored in
 * MarketDataManager, buffered in pendingQuotes, flushed in 200 ms batches, and rebound only for
 * rows inside the tracked visible range. A long press opens a popup for watchlist add/remove or
 * the detail page, and tapping either column header cycles the indicator that column shows.
 */
package com.peltalix.www.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import base.BaseBindingFragment
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peltalix.www.R
import com.peltalix.www.activity.FuturesDetailActivity
import com.peltalix.www.activity.MainActivity
import com.peltalix.www.adapter.ExchangeTabAdapter
import com.peltalix.www.adapter.MarketListAdapter
import com.peltalix.www.app.AppCache
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.ExchangeListCache
import com.peltalix.www.app.MarketDataManager
import com.peltalix.www.bean.ExchangeBean
import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.databinding.MarketListBinding
import com.peltalix.www.event.BackHandOrderEvent
import com.peltalix.www.event.MarketWsEvent
import com.peltalix.www.event.QuoteWsOpenEvent
import com.peltalix.www.popwindow.ContractEditPopWindow
import com.peltalix.www.utils.ContractCodeUtils
import com.peltalix.www.utils.LogUtils
import com.peltalix.www.utils.WeakHandler
import com.peltalix.www.webSocket.WebSocketClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe
import razerdp.basepopup.BasePopupWindow

class MarketListFragment(private val layoutRes: Int = R.layout.fragment_market_list) :
    BaseBindingFragment<MarketListBinding>(),
    View.OnClickListener {

    /**
     * Built on first long press; both popup buttons route back to this fragment's onClick, which
     * acts on the row saved in selectedPosition.
     */
    private val contractEditPopWindow: ContractEditPopWindow by lazy {
        ContractEditPopWindow(mContext)
            .apply {
                binding.tvSelfSelect.setOnClickListener(this@MarketListFragment)
                binding.tvTimeShare.setOnClickListener(this@MarketListFragment)
            }
    }

    /**
     * Set per page in initView, onResume and refreshMarketList: 0 watchlist, 1 hot contracts, 2
     * main contracts, 3 exchange page.
     */
    private var marketType = 0 // 行情列表类型，传给详情页
    private val quoteFlushDelay = 200L        // ⭐ 刷行情频率
    private var lastRefreshTime = 0L

    /**
     * Quotes received since the last flush; flushScheduled keeps at most one flushTask pending, so
     * a burst of quotes inside 200 ms is handled by a single flush.
     */
    private val pendingQuotes = mutableListOf<QuoteBean>()
    private var flushScheduled = false
    private val flushTask = Runnable { flushQuotes() }

    /**
     * Index into the selected primary headers; every advance wraps to 0 after the last, e.g. with
     * 3 headers the sequence is 1, 2, 0, 1.
     */
    private var primaryIndex = 0 // 主要指标索引
    private var secondaryIndex = 0 // 次要指标索引

    /**
     * Updated by the list's onScrolled; until the first scroll event the defaults limit live price
     * updates to rows 0 through 10.
     */
    private var firstVisiblePosition = 0 // 首部可见子项
    private var lastVisiblePosition = 10 // 尾部可见子项
    private var scrollState = RecyclerView.SCROLL_STATE_IDLE // 滚动状态
    /**
     * A row click passes the bean and marketType to the detail page; a long press stores the row
     * index, reads the cached ExchangeBean and opens the popup under that row.
     */
    private val quoteAdapter: MarketListAdapter by lazy {
        MarketListAdapter(null)
            .apply {
                // 点击跳转详情页
                setOnItemClickListener { _, _, position ->
                    val bundle = Bundle()
                    bundle.putParcelable("bean", getItem(position))
                    bundle.putInt("type", marketType)
                    openActivity(FuturesDetailActivity::class.java, bundle)
                }
                // 长按弹出添加到自选界面
                setOnItemLongClickListener { _, _, position ->
                    selectedPosition = position
                    val currentBean = getItem(selectedPosition)
                    // The cache key is contractCode with isMainConnection appended as text, so a
                    // main-connection row looks up its code followed by "1".
                    val cachedBean = AppCache.getExchange(currentBean.contractCode + currentBean.isMainConnection)
                    contractEditPopWindow.setContractCode(cachedBean?.contractCode)
                    contractEditPopWindow.setOutSideTouchable(false)
                    contractEditPopWindow.setOption(cachedBean?.isOption ?: false)
                    val anchorView = getViewByPosition(selectedPosition, R.id.ll_item_content)
                    contractEditPopWindow
                        .linkTo(anchorView)
                        .setPopupGravity(BasePopupWindow.GravityMode.RELATIVE_TO_ANCHOR, Gravity.BOTTOM)
                        .showPopupWindow(anchorView)
                    // Marks the long press as handled.
                    true
                }
            }
    }
    internal val contractPopup get() = contractEditPopWindow
    private var selectedPosition = 0 // 当前选中项索引

    private val productAdapter by lazy(AdapterFactory)

    /* 是否订阅ws */
    private var isSubscribed = false

    /**
     * Serves three jobs on one looper: the delayed resubscribe message 2, the batched flushTask,
     * and the per-quote posts from dispatchQuotes.
     */
    private var handler: WeakHandler? = null

    var exchangeList: List<ExchangeBean> = ArrayList() // 原始交易所数据
    private var selectedProductName: String = "" // 当前选中的 productName

    private var pageName: String = "" // 页面标题

    /**
     * Uses the constructing thread's looper, or the main looper if that thread has none; message 2
     * re-enters subscribeQuotes, which may queue another message 2, forming the retry loop.
     */
    init {
        handler = WeakHandler(Looper.myLooper() ?: Looper.getMainLooper()) { msg ->
            if (msg.what == 2) {
                subscribeQuotes()
            }
            false
        }
    }

    override fun getLayoutId(): Int = layoutRes

    /* 自选添加 */
    private fun addToWatchlist() {
        // Main-connection rows send productCode with flag 1; any other isMainConnection value
        // sends contractCode with flag 0, e.g. 2 becomes 0.
        val currentBean = quoteAdapter.getItem(selectedPosition)
        val params = JSONObject().apply {
            put("contractId", if (currentBean.isMainConnection == 1) currentBean.productCode else currentBean.contractCode)
            put("isMainConnection", if (currentBean.isMainConnection != 1) 0 else 1)
        }
        // On errorCode 0 MainActivity reloads its watchlist and a confirmation is shown on the
        // main thread; any other code shows the server result instead.
        lifecycleScope.launch(Dispatchers.IO) {
            val httpResult = withContext(Dispatchers.IO) { apiCallerCoroutine(mContext, this@MarketListFragment, params) }
            if (httpResult.errorCode == 0) { // 自选列表添加成功，刷新自选界面数据
                (activity as MainActivity).refreshWatchlist()
                withContext(Dispatchers.Main) { showDisconnectedMessage(this@MarketListFragment, currentBean) }
            } else {
                withContext(Dispatchers.Main) { showResultMessage(httpResult) }
            }
        }
    }

    /* 自选移除 */
    private fun removeFromWatchlist() {
        val currentBean = quoteAdapter.getItem(selectedPosition)
        val params = JSONObject().apply {
            // Removal sends only contractId, picked by the same main-connection rule used when
            // adding.
            put("contractId", if (currentBean.isMainConnection == 1) currentBean.productCode else currentBean.contractCode)
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val httpResult = withContext(Dispatchers.IO) { ApiCallCoroutine(mContext, this@MarketListFragment, params)() }
            // Failure shows the result message; success shows a confirmation first and then asks
            // MainActivity to reload the watchlist.
            if (httpResult.errorCode != 0) {
                withContext(Dispatchers.Main) { ResultMessageCoroutine(httpResult)() }
            } else { // 移除成功，刷新界面数据
                withContext(Dispatchers.Main) { showConnectionClosed(this@MarketListFragment, currentBean) }
                (activity as MainActivity).refreshWatchlist()
            }
        }
    }

    override fun initData() {}

    override fun initView() {
        // The page title taken from the "name" argument is compared with string resources below to
        // pick the data source.
        pageName = bundle.getString("name", "")
        binding.rv.layoutManager = LinearLayoutManager(mContext)
        binding.rv.adapter = quoteAdapter
        binding.rv.configureRecycler(true)
        binding.rvProduct.layoutManager = LinearLayoutManager(context).apply { orientation = LinearLayoutManager.HORIZONTAL }
        binding.rvProduct.adapter = productAdapter
        //初始化主指标表头
        val primaryData = AppSettings.getPrimaryHeaders()?.filter { it.select }
        primaryData?.let {
            primaryIndex = if (primaryIndex >= it.size - 1) {
                0
            } else {
                primaryIndex + 1
            }
            val timedValue = it[primaryIndex]
            binding.tvPrimaryHeader.text = timedValue.name.orEmpty()
            quoteAdapter.setPrimaryType(timedValue.type)
        }

        //初始化次指标表头
        val reversalData = AppSettings.getSecondaryHeaders()?.filter { it.select }
        reversalData?.let {
            secondaryIndex = if (secondaryIndex >= it.size - 1) {
                0
            } else {
                secondaryIndex + 1
            }
            val timedValue = it[secondaryIndex]
            binding.tvSecondaryHeader.text = timedValue.name.orEmpty()
            quoteAdapter.setSecondaryType(timedValue.type)
        }
        // 获取行情列表数据
        if (pageName == getString(R.string.watchlist)) {
            marketType = 0
            // Watchlist rows come straight from the cached watch list, or an empty list if none is
            // cached.
            exchangeList = ExchangeListCache.getWatchList() ?: arrayListOf()
            quoteAdapter.setList(exchangeList)

            // 获取去重后的 productName 列表
            val distinctData = exchangeList.distinctBy { it.productName }
            productAdapter.setList(distinctData)
        } else if (pageName == getString(R.string.main_contract)) {
            marketType = 2
            // Main-contract page keeps only contracts whose isMainConnection equals 1.
            exchangeList = ExchangeListCache.getContractList()?.filter { it.isMainConnection == 1 } ?: arrayListOf()
            quoteAdapter.setList(exchangeList)

            // 获取去重后的 productName 列表
            val distinctData = exchangeList.distinctBy { it.productName }
            productAdapter.setList(distinctData)
        } else if (pageName == getString(R.string.hot_contract)) {
            marketType = 1
            exchangeList = ExchangeListCache.getHotContractList() ?: arrayListOf()
            quoteAdapter.setList(exchangeList)

            // 获取去重后的 productName 列表
            val distinctData = exchangeList.distinctBy { it.productName }
            productAdapter.setList(distinctData)
        } else {
            marketType = 3
            // 按交易所名称取对应的合约数据
            val collectData = ExchangeListCache.getExchangeContractMap()?.get(ExchangeListCache.getExchangeList()?.first { it.exchangeName == pageName }?.exchangeId)

            //json流转化为ExchangeBean集合
            val quoteListData: List<ExchangeBean> = Gson().fromJson(Gson().toJsonTree(collectData), object : TypeToken<List<ExchangeBean>>() {}.type)

            exchangeList = quoteListData
            // 设置适配器
            quoteAdapter.setList(exchangeList)

            // 获取去重后的 productName 列表
            val distinctData = exchangeList.distinctBy { it.productName }
            productAdapter.setList(distinctData)
        }

        // 添加触摸监听器
        binding.rvProduct.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                when (e.action) {
                    MotionEvent.ACTION_MOVE -> {
                        // 滑动时禁止主页面滑动
                        (activity as MainActivity).setPageScrollEnabled(false)
                    }
                    MotionEvent.ACTION_UP -> {
                        // 松开时允许主页面滑动
                        (activity as MainActivity).setPageScrollEnabled(true)
                    }
                }
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
        // Also re-enables page swiping when a fling ends, which can happen after ACTION_UP has
        // already fired.
        binding.rvProduct.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                //停止滚动时允许主页面滑动
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    (activity as MainActivity).setPageScrollEnabled(true)
                }
            }
        })

        bindListeners()
    }

    private fun bindListeners() {
        binding.ivScrollLeft.setOnClickListener(this)
        binding.ivScrollRight.setOnClickListener(this)
        binding.llPrimaryHeader.setOnClickListener(this)
        binding.llSecondaryHeader.setOnClickListener(this)
        // Finds the first row with the tapped productName and scrolls the list so that row sits at
        // the very top (offset 0).
        productAdapter.setOnItemClickListener { adapter, view, position ->
            // 1. 获取点击项的 productName
            selectedProductName = productAdapter.getItem(position).productName.orEmpty()
            // 2. 找到对应的部分索引
            val targetIndex = quoteAdapter.data.first { it.productName == selectedProductName }.let { quoteAdapter.getItemPosition(it) }
            // 3. 跳转到该部分下的第一个子项
            val lm = binding.rv.layoutManager as LinearLayoutManager
            lm.scrollToPositionWithOffset(targetIndex, 0)
        }
        // ⭐ 滚动状态
        binding.rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                scrollState = newState
            }

            // Keeps the visible range that dispatchQuotes uses to decide which rows to rebind.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = binding.rv.layoutManager as LinearLayoutManager
                val firstVisible = layoutManager.findFirstVisibleItemPosition()
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                if (firstVisiblePosition != firstVisible || lastVisiblePosition != lastVisible) {
                    firstVisiblePosition = firstVisible
                    lastVisiblePosition = lastVisible
                }
            }
        })
    }

    override fun onStatusChanged(status: Int) {}

    /**
     * Change animations are turned off so the frequent partial rebinds from dispatchQuotes do not
     * crossfade; add, change, move and remove durations are all 200 ms.
     */
    private fun RecyclerView.configureRecycler(nestedScrollEnabled: Boolean) {
        setHasFixedSize(true)
        if (!nestedScrollEnabled) {
            isNestedScrollingEnabled = false
            isFocusable = false
        }
        itemAnimator?.addDuration = 200
        itemAnimator?.changeDuration = 200
        itemAnimator?.moveDuration = 200
        itemAnimator?.removeDuration = 200
        (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    // "7" 订阅行情，"8" 取消订阅
    private fun subscribeQuotes() {
        // When connected, the previous codes are unsubscribed first, then the codes of the current
        // exchangeList are stored in ExchangeListCache and sent if non-blank; when disconnected, a
        // retry is scheduled in 5000 ms.
        if (WebSocketClient.instance.connectState.get()) {
            LogUtils.info("----webSocket：已连接")
            unsubscribeQuotes() // ⭐ 防止重复订阅
            ExchangeListCache.setSubscribedCodes(ContractCodeUtils.joinContractCodes(exchangeList))
            ExchangeListCache.getSubscribedCodes().takeIf { it.isNotBlank() }?.let {
                WebSocketClient.instance.send("7", it)
                isSubscribed = true
            }
        } else {
            LogUtils.warn("----webSocket:未连接，延迟订阅")
            handler?.sendEmptyMessageDelayed(2, 5000)
        }
    }

    /**
     * Cancels any pending retry; the subscribed codes live in ExchangeListCache rather than in
     * this fragment, so this sends "8" for whatever set was last stored and then clears it.
     */
    private fun unsubscribeQuotes() {
        handler?.removeMessages(2)
        ExchangeListCache.getSubscribedCodes().takeIf { it.isNotBlank() }?.let {
            WebSocketClient.instance.send("8", it)
            ExchangeListCache.setSubscribedCodes("")
            isSubscribed = false
        }
    }

    /**
     * Subscribes when the socket opens, but only after the view exists and the list has contracts.
     */
    @Subscribe
    fun wsOpen(event: QuoteWsOpenEvent) {
        if (isViewReady && exchangeList.isNotEmpty()) subscribeQuotes()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun actionMarket(event: MarketWsEvent?) {
        // Ignores quotes while hidden or before the view is ready, and any quote whose cd is null
        // or blank.
        if (isVisibleToUser && isViewReady && event != null) {
            event.webSocketBean?.let { webSocketBean ->
                webSocketBean.data?.takeIf { !it.cd.isNullOrBlank() }?.let { quote ->
                    MarketDataManager.updateQuote(quote.cd.orEmpty(), webSocketBean)
                    queueQuote(quote)
                }
            }
        }
    }

    /**
     * Only the first quote of a batch posts flushTask; later quotes just join the list until the
     * flush runs.
     */
    private fun queueQuote(data: QuoteBean) {
        pendingQuotes.add(data)
        if (!flushScheduled) {
            flushScheduled = true
            handler?.postDelayed(flushTask, quoteFlushDelay)
        }
    }

    /**
     * The list is copied and cleared before dispatching, so quotes arriving afterwards start a new
     * 200 ms batch.
     */
    private fun flushQuotes() {
        val copy = pendingQuotes.toList()
        pendingQuotes.clear()
        flushScheduled = false

        copy.forEach(::dispatchQuotes)
    }

    /**
     * A contract can appear in several rows, so every matching index is collected; only those
     * inside the visible range get a tv_last_price payload rebind, e.g. range 4..12 with matches
     * [2, 7] rebinds only row 7.
     */
    private fun dispatchQuotes(quote: QuoteBean) {
        handler?.post {
            val positions = mutableListOf<Int>()
            quoteAdapter.data.forEachIndexed { index, item ->
                if (item.contractCode == quote.cd) positions.add(index)
            }
            if (positions.isNotEmpty()) {
                for(i in positions.indices) {
                    // 只更新屏幕可见 item
                    if (firstVisiblePosition <= positions[i] && positions[i] <= lastVisiblePosition) {
                        quoteAdapter.notifyItemChanged(positions[i], R.id.tv_last_price)
                    }
                }
            }
        }
    }

    /**
     * 点击监听
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_scroll_left -> { // 品种列表左移
                val scrollX = -resources.displayMetrics.widthPixels
                // Each tap scrolls the strip by one screen width.
                binding.rvProduct.smoothScrollBy(scrollX, 0)
            }

            R.id.iv_scroll_right -> { // 品种列表右移
                val scrollX = resources.displayMetrics.widthPixels
                binding.rvProduct.smoothScrollBy(scrollX, 0)
            }

            R.id.tv_self_select -> { //——自选添加/删除
                // The popup's own state decides whether this tap removes the contract from the
                // watchlist or adds it.
                if (contractEditPopWindow.isSelfSelected()) removeFromWatchlist() else addToWatchlist()
            }

            R.id.tv_time_share -> {// 跳转详情页面
                // Uses the row saved by the last long press and asks the detail page to open with
                // index 3.
                val currentBean = quoteAdapter.data[selectedPosition]
                val bundle = Bundle()
                bundle.putParcelable("bean", currentBean)
                bundle.putInt("index", 3)
                bundle.putInt("type", marketType)
                openActivity(FuturesDetailActivity::class.java, bundle)
            }

            // Same wrap-around cycling as in initView, followed by a full rebind so every row
            // shows the new primary indicator.
            R.id.ll_primary_header -> {//点击主指标表头进行切换
                val primaryData = AppSettings.getPrimaryHeaders()?.filter { it.select }
                primaryData?.let {
                    primaryIndex = if (primaryIndex >= it.size - 1) {
                        0
                    } else {
                        primaryIndex + 1
                    }
                    val timedValue = it[primaryIndex]
                    binding.tvPrimaryHeader.text = timedValue.name.orEmpty()
                    quoteAdapter.setPrimaryType(timedValue.type)
                    quoteAdapter.notifyDataSetChanged()
                }
            }

            R.id.ll_secondary_header -> {//点击次指标表头进行切换

                // Cycles the secondary indicator the same way and rebinds all rows.
                val reversalData = AppSettings.getSecondaryHeaders()?.filter { it.select }
                reversalData?.let {
                    secondaryIndex = if (secondaryIndex >= it.size - 1) {
                        0
                    } else {
                        secondaryIndex + 1
                    }
                    val timedValue = it[secondaryIndex]
                    binding.tvSecondaryHeader.text = timedValue.name.orEmpty()
                    quoteAdapter.setSecondaryType(timedValue.type)
                    quoteAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * 界面可见
     */
    override fun onResume() {
        super.onResume()
        // Only the watchlist page reloads its rows here, using replaceData, before the
        // subscription is rebuilt for the current exchangeList.
        if (isViewReady) {
            // 获取行情列表数据
            if (pageName == getString(R.string.watchlist)) {
                marketType = 0
                exchangeList = ExchangeListCache.getWatchList() ?: arrayListOf()
                quoteAdapter.replaceData(exchangeList)

                // 获取去重后的 productName 列表
                val distinctData = exchangeList.distinctBy { it.productName }
                productAdapter.setList(distinctData)
            }
            subscribeQuotes()
        }
    }

    /**
     * 方向变换
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * 界面不可见
     */
    override fun onPause() {
        // Dropping the subscription here stops quote traffic for this page while it is not in the
        // foreground.
        super.onPause()
        unsubscribeQuotes()
    }

    /**
     * 更新UI
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun upDataUi(event: BackHandOrderEvent) {
        //初始化主指标表头  // 刷新获取下一条
        val primaryData = AppSettings.getPrimaryHeaders()?.filter { it.select }
        primaryData?.let {
            primaryIndex = if (primaryIndex >= it.size - 1) {
                0
            } else {
                primaryIndex + 1
            }
            val timedValue = it[primaryIndex]
            binding.tvPrimaryHeader.text = timedValue.name.orEmpty()
            quoteAdapter.setPrimaryType(timedValue.type)
        }

        //初始化次指标表头
        val secondDetailData = AppSettings.getSecondaryHeaders()?.filter { it.select }
        secondDetailData?.let {
            secondaryIndex = if (secondaryIndex >= it.size - 1) {
                0
            } else {
                secondaryIndex + 1
            }
            val timedValue = it[secondaryIndex]
            binding.tvSecondaryHeader.text = timedValue.name.orEmpty()
            quoteAdapter.setSecondaryType(timedValue.type)
        }

        quoteAdapter.notifyDataSetChanged()
    }

    /**
     * 刷新行情列表数据并重新订阅
     */
    fun refreshMarketList() {
        // 获取行情列表数据
        if (pageName == getString(R.string.watchlist)) {
            marketType = 0
            exchangeList = ExchangeListCache.getWatchList() ?: arrayListOf()
            quoteAdapter.replaceData(exchangeList)

            // 获取去重后的 productName 列表
            val distinctData = exchangeList.distinctBy { it.productName }
            productAdapter.setList(distinctData)
        }
        subscribeQuotes()
    }
}

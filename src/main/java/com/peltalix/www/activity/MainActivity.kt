/*
 * Loads the exchange, contract, hot contract, product and watchlist data off the main thread, then
 * builds the pager and its tab strip. The titles are three fixed ones plus one per loaded
 * exchange. The pages read the caches filled here, so the adapter is created only after loading
 * ends. refreshWatchlist reloads just the watchlist and also runs on every onRestart.
 */
package com.peltalix.www.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.peltalix.www.R
import com.peltalix.www.adapter.MarketPagerAdapter
import com.peltalix.www.app.AppCache
import com.peltalix.www.app.ExchangeListCache
import com.peltalix.www.app.ProductCache
import com.peltalix.www.databinding.ActivityMainBinding
import com.peltalix.www.http.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tablayout.TabSelectListener

/** Market pages: watchlist, main contracts, hot contracts, then one page per exchange. */
class MainActivity : FragmentActivity() {
    lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)
        lifecycleScope.launch {
            // The pager has no adapter until this returns, so the tabs appear only after every
            // call has finished or failed.
            withContext(Dispatchers.IO) { loadMarket() }
            // Exchange titles follow the cached exchange order; a failed exchange call leaves just
            // the three fixed tabs.
            val titles = listOf(getString(R.string.watchlist), getString(R.string.main_contract), getString(R.string.hot_contract)) +
                ExchangeListCache.getExchangeList().orEmpty().map { it.exchangeName.orEmpty() }
            binding.viewPager.adapter = MarketPagerAdapter(this@MainActivity, titles)
            binding.tabLayout.setViewPager(binding.viewPager, titles)
            binding.tabLayout.setOnTabSelectListener(object : TabSelectListener {
                override fun onTabSelect(position: Int) {
                    binding.viewPager.currentItem = position
                }

                override fun onTabReselect(position: Int) {}
            })
        }
    }

    /** Back in front after another screen (e.g. the sign-in a refused watchlist call opened): the watchlist may have changed. */
    override fun onRestart() {
        super.onRestart()
        refreshWatchlist()
    }

    /** Fills ExchangeListCache and ProductCache from the server; a failed call leaves its list empty. */
    private suspend fun loadMarket() {
        val api = ApiClient.getApi(this)
        // runCatching turns a thrown call into null, so one failing call does not stop the others.
        ExchangeListCache.setExchangeList(runCatching { api.exchanges().data }.getOrNull())
        val contracts = runCatching { api.contracts().data }.getOrNull()
        ExchangeListCache.setContractList(contracts)
        // an exchange page lists each contract once; the main connections are the main-contract page's
        ExchangeListCache.setExchangeContractMap(contracts?.filter { it.isMainConnection == 0 }?.groupBy { it.exchangeId })
        ExchangeListCache.setHotContractList(runCatching { api.hotContracts().data }.getOrNull())
        // Unlike the lists above, a failed product call leaves ProductCache as it was instead of
        // setting null.
        runCatching { api.products().data }.getOrNull()?.let(ProductCache::setList)
        loadWatchlist()
    }

    /** A failed call (e.g. not signed in) keeps the last watchlist; AppCache's beans of the watchlist get option = true. */
    private suspend fun loadWatchlist() {
        val list = runCatching { ApiClient.getApi(this).watchList().data }.getOrNull() ?: return
        ExchangeListCache.setWatchList(list)
        // The key is the contract code followed by the main-connection flag; beans of contracts
        // not in the list are left unchanged.
        list.forEach { AppCache.getExchange(it.contractCode + it.isMainConnection)?.option = true }
    }

    /** Reloads the watchlist, then refreshes the watchlist page if it is showing. Callable from any thread. */
    fun refreshWatchlist() {
        lifecycleScope.launch(Dispatchers.IO) {
            loadWatchlist()
            // The page refresh runs as a child coroutine on the main thread, after the reload has
            // finished.
            launch(Dispatchers.Main, block = MainActivityRefreshTask(this@MainActivity).refreshMarketPage)
        }
    }

    fun setPageScrollEnabled(enabled: Boolean) {
        // Stops swiping only; setting currentItem still changes the page.
        binding.viewPager.isUserInputEnabled = enabled
    }
}

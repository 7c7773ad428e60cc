/*
 * Lists the service entries of one tab and lets the user pick one. Entries come from
 * AppSettings.getBancoRealItems, filtered to type "real" on tab 0 and "simulate" on any other tab,
 * then sorted by app name with a Chinese collator. The side letter bar scrolls to the first entry
 * whose name starts with a character whose pinyin initial is the chosen letter. Tapping an entry
 * writes its endpoints into AppSettings and LoginCache, then finishes the activity with result 111
 * and the name.
 */
package com.peltalix.www.fragment

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseBindingFragment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.promeg.pinyinhelper.Pinyin
import com.peltalix.www.R
import com.peltalix.www.adapter.ServicesAdapter
import com.peltalix.www.app.AppSettings
import com.peltalix.www.app.LoginCache
import com.peltalix.www.databinding.ServicesFragmentBinding
import com.peltalix.www.view.SlidView
import java.text.Collator
import java.util.Locale

/**
 * layoutRes defaults to R.layout.Z and is returned by getLayoutId.
 */
class ServicesListFragment(private val layoutRes:Int=R.layout.Z):BaseBindingFragment<ServicesFragmentBinding>() {
    /**
     * Read from the "index" argument in initView: 0 means "real" entries, any other value
     * "simulate".
     */
    private var tabIndex=0

    /**
     * The adapter is built on first use, and each tap on a row goes to onItemClick.
     */
    private val servicesAdapterLazy=lazy {
        ServicesAdapter(null).apply {
            setOnItemClickListener { adapter, view, i ->
                onItemClick(adapter, view, i)
            }
        }
    }

    private fun  getServicesAdapter():ServicesAdapter{
        return servicesAdapterLazy.value
    }

    override fun initView() {
        tabIndex=bundle.getInt("index",0)
        binding.K2.setLayoutManager(LinearLayoutManager(mContext))
        binding.K2.setAdapter(getServicesAdapter())

        // The index is taken from the adapter's data filtered again by the tab's type, so it
        // matches the list position. Both letters are lowercased before comparison, and the first
        // character of each name is read, so an empty name throws. When nothing matches,
        // indexOfFirst yields -1, which is passed on to scrollToPosition.
        binding.L2.setSlideViewListener(object : SlidView.SlideViewListener {
            override fun onChange(s: String?) {
                //滚动到名称拼音首字母与所选字母相同的服务
                if(tabIndex==0){
                    AppSettings.getBancoRealItems()?.let {
                      getServicesAdapter().data.filter { bean->
                            bean.type=="real"
                        }.indexOfFirst { realBean ->
                            Pinyin.toPinyin(realBean.app.name[0])[0].toString().lowercase(Locale.ROOT) ==s?.lowercase(Locale.ROOT)
                        }
                    }?.let {
                        binding.K2.layoutManager?.scrollToPosition(it)
                    }
                }else{
                    AppSettings.getBancoRealItems()?.let {
                     getServicesAdapter().data.filter { bean ->
                            bean.type=="simulate"
                        }.indexOfFirst { sBean ->
                            Pinyin.toPinyin(sBean.app.name[0])[0].toString().lowercase(Locale.ROOT)==s?.lowercase(Locale.ROOT)
                        }
                    }?.let {
                        binding.K2.layoutManager?.scrollToPosition(it)
                    }
                }
            }
        })
        if (tabIndex==0){
           // When the settings hold no items, the list is null and the adapter is given null.
           val list= AppSettings.getBancoRealItems()?.filter {
               it.type=="real"
            }?.toMutableList()
           //排序拼音抬头
            val collator=Collator.getInstance(Locale.CHINA)
            // The collator orders names by Chinese-locale rules, so the side bar's initial lookup
            // meets entries in that order.
            list?.sortWith(compareBy(collator) { it.app.name })
            getServicesAdapter().setList(list)
        }else{
            val list= AppSettings.getBancoRealItems()?.filter {
                it.type=="simulate"
            }?.toMutableList()
            //排序拼音抬头
            val collator=Collator.getInstance(Locale.CHINA)
            list?.sortWith(compareBy(collator) { it.app.name })

            getServicesAdapter().setList(list)
        }
    }

    override fun getLayoutId(): Int {
       return layoutRes
    }

    override fun onStatusChanged(status: Int) {

    }

    override fun refreshQuote() {

    }

    private fun onItemClick(
        adapter: BaseQuickAdapter<*, *>, view: View, i: Int
    ){
       // The entry at the tapped position supplies all the values below.
       getServicesAdapter().getItem(i).run {
           val intent= Intent().apply {
               putExtra("name",app.name)
           }
           //重新配置触点信息
           AppSettings.setMainWebsocketUrl(quote.websocket)
           // The app's restful address stored here is what KlineFragment reads through
           // AppSettings.getRestful for its server-time request.
           AppSettings.setQuoteUrl(quote.restful)
           AppSettings.setRestful(app.restful)
           LoginCache.setServiceName(app.name)
           AppSettings.setAppWebsocketUrl(app.websocket)
           AppSettings.setRegisterUrl(links.register)
           AppSettings.setPaymentUrl(links.payment)
           AppSettings.setLog(log)
           // The caller receives result code 111 with the chosen name in the "name" extra.
           activity?.setResult(111,intent)
           activity?.finish()
       }
    }
}

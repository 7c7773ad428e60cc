/*
 * Answers every setting from one of two sources. Fixed lists come straight from the raw JSON file;
 * user choices come from Hawk, with the file's value as the fallback. The JSON is parsed once, on
 * first use, and held for the life of the process. Each setter writes the same Hawk key its getter
 * reads, so a set value wins over the file on every later read, across launches too.
 */
package com.peltalix.www.app

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.orhanobut.hawk.Hawk
import com.peltalix.www.R
import com.peltalix.www.bean.HeaderBean
import com.peltalix.www.bean.KlinePeriodBean
import com.peltalix.www.bean.ServiceItem

/** App settings: defaults from res/raw/app_settings.json, choices made in the app kept in Hawk. */
object AppSettings {
    private val gson = Gson()
    /**
     * This needs App.instance to be set, so nothing here may run before App.onCreate. The reader
     * is closed by use once the JSON is parsed.
     */
    private val json: JsonObject by lazy {
        App.instance.resources.openRawResource(R.raw.app_settings).reader().use { gson.fromJson(it, JsonObject::class.java) }
    }

    /**
     * The reified type token lets Gson build the full generic type, such as List<HeaderBean>, from
     * the named member. stored always evaluates this default first, even when Hawk already holds a
     * value.
     */
    private inline fun <reified T> setting(name: String): T = gson.fromJson(json.get(name), object : TypeToken<T>() {}.type)
    /** A value chosen in the app (Hawk), else the settings file's default. */
    private inline fun <reified T> stored(name: String): T = Hawk.get(name, setting<T>(name))

    /**
     * Each call parses the member again, so every call returns new objects.
     */
    fun getPrimaryHeaders(): List<HeaderBean>? = setting("primaryHeaders")
    fun getSecondaryHeaders(): List<HeaderBean>? = setting("secondaryHeaders")
    fun getBancoRealItems(): List<ServiceItem>? = setting("services")
    fun getPeriodList(): List<KlinePeriodBean>? = setting("periods")
    fun getPriceType(): Int = stored("priceType")
    fun getTradeMode(): Int = stored("tradeMode")
    fun isOrderConfirm(): Boolean = stored("orderConfirm")
    fun isTimeBarShown(): Boolean = stored("timeBarShown")

    fun isShowAnalysisLine(): Boolean = stored("showAnalysisLine")
    fun isShowEntrustLine(): Boolean = stored("showEntrustLine")
    fun isShowStopLine(): Boolean = stored("showStopLine")
    fun isShowPositionLine(): Boolean = stored("showPositionLine")
    fun isShowWarningLine(): Boolean = stored("showWarningLine")
    fun isShow3000Line(): Boolean = stored("show3000Line")
    fun setShowOtherLine(show: Boolean) { Hawk.put("showOtherLine", show) }

    /**
     * This key is not in the settings file, so it reads false until set.
     */
    fun isFingerprintEnabled(): Boolean = Hawk.get("fingerprint", false)
    fun setFingerprintEnabled(enabled: Boolean) { Hawk.put("fingerprint", enabled) }

    /** REST base URL of the trading service. */
    fun getRestful(): String = stored("restful")
    /**
     * After this, getRestful returns url instead of the file's "restful" value.
     */
    fun setRestful(url: String) { Hawk.put("restful", url) }
    /** REST base URL of the quote service. */
    fun getQuoteUrl(): String = stored("quoteUrl")
    fun setQuoteUrl(url: String) { Hawk.put("quoteUrl", url) }
    /** Quote web socket URL. */
    fun getMainWebsocketUrl(): String = stored("mainWebsocketUrl")
    fun setMainWebsocketUrl(url: String) { Hawk.put("mainWebsocketUrl", url) }
    /** Trade web socket URL. */
    fun getAppWebsocketUrl(): String = stored("appWebsocketUrl")
    fun setAppWebsocketUrl(url: String) { Hawk.put("appWebsocketUrl", url) }
    fun setRegisterUrl(url: String) { Hawk.put("registerUrl", url) }
    fun setPaymentUrl(url: String) { Hawk.put("paymentUrl", url) }
    fun setLog(log: Boolean) { Hawk.put("log", log) }
}

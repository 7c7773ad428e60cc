/*
 * Persists entrusted-order lists in Hawk under "entrusts_" plus the account key. An unset key
 * reads as an empty list.
 */
package com.peltalix.www.app

import com.orhanobut.hawk.Hawk
import com.peltalix.www.bean.Trade3003Bean

/** Entrusted orders (3003) per account key, kept in Hawk. */
object AppStore {
    fun load(key: String): List<Trade3003Bean> = Hawk.get("entrusts_$key") ?: emptyList()
    /**
     * Stores an ArrayList copy. save reads the list, filters it and writes it back, putting the
     * new order last.
     */
    fun put(key: String, list: List<Trade3003Bean>) { Hawk.put("entrusts_$key", ArrayList(list)) }
    /** Adds the order, replacing one of the same orderId. */
    fun save(key: String, value: Trade3003Bean) = put(key, load(key).filter { it.orderId != value.orderId } + value)
}

/*
 * Keeps product rules in memory by productCode. setList overwrites entries by code but never
 * clears other codes.
 */
package com.peltalix.www.app

import com.peltalix.www.bean.ProductBean

/** Product trading rules by product code; an unknown product gets the default rules. */
object ProductCache {
    private val products = HashMap<String, ProductBean>()

    /**
     * The default is stored as well, so later lookups return that same object.
     */
    fun getProduct(code: String): ProductBean = products.getOrPut(code) { ProductBean(code) }
    fun setList(list: List<ProductBean>) = list.forEach { products[it.productCode] = it }
}

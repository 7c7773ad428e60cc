package com.peltalix.www.bean

/** A trade-socket push: data, and for a paged series its serialNum and the last-page flag bLast. */
class TradePushBean<T>(var serialNum: String = "", var bLast: Boolean = false, var data: T? = null)

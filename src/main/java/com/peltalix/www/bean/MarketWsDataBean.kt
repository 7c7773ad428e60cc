package com.peltalix.www.bean

/** A quote push from the market web socket. */
class MarketWsDataBean(var data: QuoteBean? = null)

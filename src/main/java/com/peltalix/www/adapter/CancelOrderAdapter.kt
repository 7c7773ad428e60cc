package com.peltalix.www.adapter

import com.peltalix.www.bean.Trade3000Bean

/** The cancellable orders: the same rows as TradeOrderAdapter. */
class CancelOrderAdapter(data: MutableList<Trade3000Bean>?) : TradeOrderAdapter(data)

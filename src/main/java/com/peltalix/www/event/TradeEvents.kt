package com.peltalix.www.event

import com.peltalix.www.bean.Trade2001Bean
import com.peltalix.www.bean.TradePushBean

/** Account funds push (2001). */
class Trade2001WsEvent(val webSocketBean: Trade2001Bean?)

/** Conditional orders changed (3000); the list is in Trade3000Cache. */
class Trade3000WsEvent(val webSocketBean: TradePushBean<*>?)

/** Positions changed (3001); the list is in PositionCache. */
class Trade3001WsEvent(val webSocketBean: TradePushBean<*>?)

/** Trades changed (3002); the list is in TradeRepository. */
class Trade3002WsEvent(val webSocketBean: TradePushBean<*>?)

/** Entrusts changed (3003); the list is in EntrustCache. */
class Trade3003WsEvent(val webSocketBean: TradePushBean<*>?)

/** Stop profit/loss orders changed (3004); the list is in OrderCache. */
class Trade3004WsEvent(val webSocketBean: TradePushBean<*>?)

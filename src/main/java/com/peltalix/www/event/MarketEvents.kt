package com.peltalix.www.event

import com.peltalix.www.bean.MarketWsDataBean

/** Posted when the quote web socket opens. */
class QuoteWsOpenEvent

/** A quote push. */
class MarketWsEvent(val webSocketBean: MarketWsDataBean?)

/** Posted after a reverse (back-hand) order so the market list refreshes. */
class BackHandOrderEvent

/** Posted after a contract was added to the watch list. */
class OptionalSuccessEvent

/** Posted when a price warning fired. */
class WarnedEvent

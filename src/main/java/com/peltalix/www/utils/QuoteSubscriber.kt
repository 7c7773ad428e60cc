/*
 * Calls the listener at once on the posting thread, with no queue or stored state.
 */
package com.peltalix.www.utils

import com.peltalix.www.bean.QuoteBean

/** Hands each posted quote to its listener. */
class QuoteSubscriber(private val listener: QuoteListener) {
    fun interface QuoteListener {
        fun onQuoteUpdate(quote: QuoteBean)
    }

    fun post(quote: QuoteBean) = listener.onQuoteUpdate(quote)
}

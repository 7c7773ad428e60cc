/*
 * Passes each subscribed quote update to the fragment's updateQuote, always with the flag set to
 * true.
 */
package com.peltalix.www.fragment

import com.peltalix.www.bean.QuoteBean
import com.peltalix.www.utils.QuoteSubscriber

class QuoteListener(private val fragment: HoldingFragment) : QuoteSubscriber.QuoteListener {
    override fun onQuoteUpdate(quote: QuoteBean) {
        fragment.updateQuote(quote, true)
    }
}

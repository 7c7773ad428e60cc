/*
 * Each invocation returns a new ExchangeTabAdapter, built with a null argument.
 */
package com.peltalix.www.fragment

import com.peltalix.www.adapter.ExchangeTabAdapter

internal object AdapterFactory : () -> ExchangeTabAdapter {
    override fun invoke(): ExchangeTabAdapter {
        return ExchangeTabAdapter(null)
    }
}

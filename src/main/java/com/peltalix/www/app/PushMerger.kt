/*
 * Each cache owns one merger, and its serial remembers the series that is still open.
 */
package com.peltalix.www.app

import com.peltalix.www.bean.TradePushBean

/**
 * The paging rule of trade-socket list pushes: a push with no serialNum, or with a serialNum not seen
 * before, starts the list afresh; the later pages of the same serialNum are appended until the bLast one.
 */
class PushMerger {
    private var serial = ""

    fun <T> merge(old: List<T>, push: TradePushBean<out List<T>>): MutableList<T> {
        val list = if (push.serialNum.isNotEmpty() && push.serialNum == serial) old.toMutableList() else mutableListOf()
        list.addAll(push.data.orEmpty())
        // Example: "s1" with [a] gives [a]. Then "s1" with [b] and bLast gives [a, b] and clears
        // serial, so a later "s1" starts a new list.
        serial = if (push.bLast) "" else push.serialNum
        return list
    }
}

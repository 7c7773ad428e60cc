/*
 * Keeps one bar start in barTime and compares each tick against it; clear zeroes it so the next
 * tick adopts its own mergeTime as the start.
 */
package com.peltalix.www.utils

/**
 * Merges server-time ticks into bars of a period: a tick inside the current bar calls onUpdate(tick time),
 * a tick past the bar's end opens a new bar through onNewBar(bar start time).
 */
class KlineBuilder(private val onUpdate: (Long) -> Unit, private val onNewBar: (Long) -> Unit) {
    private var barTime = 0L

    fun mergeTick(ts: Long, mergeTime: Long, seconds: Int) {
        if (barTime == 0L) barTime = mergeTime
        // With seconds 60 and barTime 600000, ts 659999 updates the bar and ts 660000 opens a new
        // one.
        if (ts >= barTime + seconds * 1000L) {
            barTime = mergeTime
            onNewBar(mergeTime)
        } else {
            onUpdate(ts)
        }
    }

    fun clear() {
        barTime = 0L
    }
}

/*
 * Averages price over combined volume; a zero total volume yields NaN or infinity under Double
 * division.
 */
package com.peltalix.www.utils

object MathUtils {
    /** Weighted average of two (amount, volume) pairs: (amount1 + amount2) / (volume1 + volume2). */
    fun calcAverage(amount1: Double, volume1: Double, amount2: Double, volume2: Double): Double =
        (amount1 + amount2) / (volume1 + volume2)
}

package com.peltalix.www.fragment

/**
 * Prints the remaining seconds of a countdown to standard output.
 */
internal object CountdownPrinter {
    fun printCountdown(remaining: Int) {
        println(message = "剩余${remaining}秒")
    }
}

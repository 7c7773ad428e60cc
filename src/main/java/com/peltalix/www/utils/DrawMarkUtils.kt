/*
 * Turns a nullable contract code into a warning-line mark, empty for null.
 */
package com.peltalix.www.utils

object DrawMarkUtils {
    /** The mark a new warning line of the contract carries: its contract code. */
    fun markFor(contractCode: String?): String = contractCode.orEmpty()
}

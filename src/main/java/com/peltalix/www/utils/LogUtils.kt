/*
 * Sends every level through Log.println; the one-argument overloads use the fixed TAG instead of a
 * caller's tag.
 */
package com.peltalix.www.utils

import android.util.Log

/** The app's logger: one writer for the error, warning and info levels. */
object LogUtils {
    private const val TAG = "Peltalix"

    private fun write(priority: Int, tag: String, msg: String?) {
        // toString turns a null message into the text "null", as Log.println needs a non-null
        // message.
        Log.println(priority, tag, msg.toString())
    }

    fun error(tag: String, msg: String?) = write(Log.ERROR, tag, msg)
    fun info(tag: String, msg: String?) = write(Log.INFO, tag, msg)

    fun error(msg: String?) = error(TAG, msg)
    fun warn(msg: String?) = write(Log.WARN, TAG, msg)
    fun info(msg: String?) = info(TAG, msg)
}

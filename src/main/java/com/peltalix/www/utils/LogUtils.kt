package com.peltalix.www.utils

import android.util.Log

/** The app's logger: one writer under the many names the callers use. */
object LogUtils {
    private const val TAG = "Peltalix"

    private fun write(priority: Int, tag: String, msg: String?) {
        Log.println(priority, tag, msg.toString())
    }

    fun error(tag: String, msg: String?) = write(Log.ERROR, tag, msg)
    fun log(tag: String, msg: String?) = error(tag, msg)
    fun logError(tag: String, msg: String?) = error(tag, msg)
    fun logException(tag: String, msg: String?) = error(tag, msg)
    fun logTagged(tag: String, msg: String?) = error(tag, msg)
    fun logWithTag(tag: String, msg: String?) = error(tag, msg)
    fun e(tag: String, msg: String?) = error(tag, msg)
    fun i(tag: String, msg: String?) = write(Log.INFO, tag, msg)

    fun error(msg: String?) = error(TAG, msg)
    fun logError(msg: String?) = error(msg)
    fun logIoError(msg: String?) = error(msg)
    fun e(msg: String?) = error(msg)

    fun warn(msg: String?) = write(Log.WARN, TAG, msg)
    fun w(msg: String?) = warn(msg)
    fun logWarn(msg: String?) = warn(msg)
    fun logWarning(msg: String?) = warn(msg)
    fun logNetwork(msg: String?) = warn(msg)

    fun info(msg: String?) = write(Log.INFO, TAG, msg)
    fun logInfo(msg: String?) = info(msg)
    fun logMessage(msg: String?) = info(msg)
}

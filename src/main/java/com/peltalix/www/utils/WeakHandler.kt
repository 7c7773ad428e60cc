/*
 * Routes messages through ExecHandler, which reaches the callback only through a WeakReference,
 * and posts runnables wrapped in stubs that hold them weakly; the strong references sit in this
 * object's callback field and runnables set.
 */
package com.peltalix.www.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * A Handler that the message queue holds only weakly: the callback and the posted runnables are kept by this
 * object, so once its owner (a fragment) is gone, pending messages and runnables no longer keep it alive.
 */
class WeakHandler(looper: Looper, private val callback: Handler.Callback) {
    private val handler = ExecHandler(looper, WeakReference(callback))
    private val runnables = Collections.synchronizedSet(HashSet<Runnable>())

    fun sendEmptyMessageDelayed(what: Int, delayMs: Long) = handler.sendEmptyMessageDelayed(what, delayMs)
    fun removeMessages(what: Int) = handler.removeMessages(what)
    fun post(r: Runnable) = handler.post(weak(r))
    fun postDelayed(r: Runnable, delayMs: Long) = handler.postDelayed(weak(r), delayMs)

    private fun weak(r: Runnable): Runnable {
        // Held here until run, so the weak stub cannot lose a runnable while this WeakHandler is
        // alive.
        runnables.add(r)
        val ref = WeakReference(r)
        // A runnable that has been collected is skipped without notice.
        return Runnable { ref.get()?.let { runnables.remove(it); it.run() } }
    }

    private class ExecHandler(looper: Looper, private val callback: WeakReference<Handler.Callback>) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            callback.get()?.handleMessage(msg)
        }
    }
}

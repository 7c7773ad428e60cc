/*
 * Starts the application: it saves itself in the companion and builds Hawk storage before any
 * screen runs.
 */
package com.peltalix.www.app

import android.app.Application
import com.orhanobut.hawk.Hawk

/** The application: keeps itself for the settings reader and starts Hawk storage. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // This is set before Hawk is built. Reading instance earlier throws, because it is
        // lateinit.
        instance = this
        Hawk.init(this).build()
    }

    companion object {
        lateinit var instance: App
    }
}

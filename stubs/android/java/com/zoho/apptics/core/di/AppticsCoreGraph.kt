// Stand-in for the analytics SDK's core graph: plain, not the real SDK. It only keeps the
// application.
package com.zoho.apptics.core.di

import android.app.Application

object AppticsCoreGraph {

    @Volatile
    var appContext: Application? = null
        private set

    fun setAppContext(application: Application) {
        appContext = application
    }
}

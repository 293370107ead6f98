// Stand-in for the analytics SDK's module base: plain, not the real SDK. No module ships with the
// app, so the registry and the listener lists stay empty; they are kept as plain lists.
package com.zoho.apptics.core

import android.app.Activity

abstract class AppticsModule {

    enum class Modules {
        ANALYTICS,
        CRASH_TRACKER,
        IN_APP_FEEDBACK,
        IN_APP_UPDATE,
        IN_APP_RATING,
        REMOTE_CONFIG,
        CROSS_PROMOTION,
        LOGGER,
        PUSH_NOTIFICATION
    }

    /** Lifecycle listeners of the module; null where it has none. */
    open val moduleAppLifeCycle: Any? = null
    open val moduleActivityLifeCycle: Any? = null
    open val moduleFragmentLifeCycle: Any? = null

    abstract fun initModule(activity: Activity?)

    companion object {
        val modulesRegistry: MutableList<AppticsModule> = mutableListOf()

        private val appLifeCycleListeners = mutableListOf<Any>()
        private val activityLifeCycleListeners = mutableListOf<Any>()
        private val fragmentLifeCycleListeners = mutableListOf<Any>()

        fun addAppLifecyleListener(listener: Any) {
            appLifeCycleListeners.add(listener)
        }

        fun addActivityLifecycleListener(listener: Any) {
            activityLifeCycleListeners.add(listener)
        }

        fun addFragmentLifeCycleListener(listener: Any) {
            fragmentLifeCycleListeners.add(listener)
        }
    }
}

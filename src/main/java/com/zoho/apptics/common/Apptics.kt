/*
 * Starts the SDK. It stores the application context, then loads each module's implementation class
 * by name, registers the module's lifecycle listeners and adds it to the shared AppticsModule
 * registry. Once every module is registered, it initializes each one. A module whose class can't
 * be loaded or cast is logged and left out, so only modules present at runtime take part. Both
 * public init overloads lead into the private one, and flush hands a flush request to a background
 * coroutine.
 */
package com.zoho.apptics.common

import android.app.Activity
import android.app.Application
import com.zoho.apptics.DebugLogger
import com.zoho.apptics.core.AppticsModule
import com.zoho.apptics.core.AppticsModule.Modules
import com.zoho.apptics.core.di.AppticsCoreGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Apptics {

    @JvmStatic
    var debugDeviceName : String?= null

    //Init Apptics SDK

    fun init(application: Application) =
        init(application, null)

    /**
     * The Activity overload passes the activity on to every module's initModule, while the
     * Application overload passes null.
     */
    fun init(activity: Activity){
        val application = activity.application
        init(application, activity)
    }


    /**
     * Returns at once; the request runs in a new coroutine on Dispatchers.IO that callers can
     * neither await nor cancel.
     */
    fun flush(){
        CoroutineScope(Dispatchers.IO).launch {
            Apptics.flushRequest()
        }
    }


    private fun init(application: Application, activity: Activity? = null) {
        AppticsCoreGraph.setAppContext(application)
        // Each Modules value maps to one implementation class name, and listeners are registered
        // in Modules.values() order.
        Modules.values().forEach {
            when (it) {
                Modules.ANALYTICS -> registerModuleWithName("com.zoho.apptics.analytics.AnalyticsModuleImpl")
                Modules.CRASH_TRACKER -> registerModuleWithName("com.zoho.apptics.crash.AppticsCrashTracker")
                Modules.IN_APP_FEEDBACK -> registerModuleWithName("com.zoho.apptics.feedback.AppticsFeedbackModuleImpl")
                Modules.IN_APP_UPDATE -> registerModuleWithName("com.zoho.apptics.appupdates.AppUpdateModuleImpl")
                Modules.IN_APP_RATING -> registerModuleWithName("com.zoho.apptics.rateus.AppticsInAppRatings")
                Modules.REMOTE_CONFIG -> registerModuleWithName("com.zoho.apptics.remoteconfig.RemoteConfigModuleImpl")
                Modules.CROSS_PROMOTION -> registerModuleWithName("com.zoho.apptics.crosspromotion.AppticsCrossPromotion")
                Modules.LOGGER -> registerModuleWithName("com.zoho.apptics.logger.AppticsLoggerModuleImpl")
                Modules.PUSH_NOTIFICATION -> registerModuleWithName("com.zoho.apptics.pns.AppticsPushNotification")
            }
        }

        // This runs only after all registrations, so every module's lifecycle listeners are in
        // place before any module initializes.
        AppticsModule.modulesRegistry.forEach { moduleItem ->
            moduleItem.initModule(activity)
        }
    }

    /**
     * Looking the singleton up by class name means this code needs no compile-time reference to
     * any module. Any failure (class absent, no INSTANCE field, or not an AppticsModule) is logged
     * and that module is skipped.
     */
    private fun registerModuleWithName(moduleClassName: String, isObjectType: Boolean = true) {
        try {
            // Modules are Kotlin objects; their singleton lives in the static INSTANCE field.
            val module = Class.forName(moduleClassName)
                .getDeclaredField("INSTANCE")
                .get(null) as AppticsModule

            // Each lifecycle hook is optional: null hooks are skipped, but the module is still
            // added to the registry.
            AppticsModule.run {
                module.moduleAppLifeCycle?.let {
                    AppticsModule.addAppLifecyleListener(it)
                }
                module.moduleActivityLifeCycle?.let {
                    AppticsModule.addActivityLifecycleListener(it)
                }
                module.moduleFragmentLifeCycle?.let {
                    AppticsModule.addFragmentLifeCycleListener(it)
                }
                AppticsModule.modulesRegistry.add(module)
            }
        } catch (e: Exception) {
            DebugLogger.error("Apptics", e)
        }
    }
}

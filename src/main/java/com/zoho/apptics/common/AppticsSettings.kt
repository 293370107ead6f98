/*
 * Gives the public settings. Tracking state is read and written as a raw value on the core graph's
 * device tracking state. Locale, theme, popup theme, dynamic theming and status bar appearance are
 * passed straight to AppticsModule. A single dark-mode listener is kept here for other code to
 * read.
 */
package com.zoho.apptics.common

import com.zoho.apptics.core.AppticsModule
import com.zoho.apptics.core.di.AppticsCoreGraph
import java.util.Locale

object AppticsSettings {
    fun setTrackingStatus(trackingState: AppticsTrackingState) {
        AppticsCoreGraph.getAppticsDeviceTrackingState().currentTrackingState = trackingState.value
    }

    /**
     * Maps the stored raw value back to an enum constant by comparing value fields; a value that
     * matches no constant yields UNKNOWN.
     */
    fun getTrackingStatus(): AppticsTrackingState {
        val currentTrackingState = AppticsCoreGraph.getAppticsDeviceTrackingState().currentTrackingState
        return AppticsTrackingState.values().run {
            find {
                currentTrackingState == it.value
            } ?: AppticsTrackingState.UNKNOWN
        }

    }

    fun setLocale(locale: Locale) {
        AppticsModule.setLocale(locale)
    }

    fun setThemeRes(themeRes: Int) {
        AppticsModule.setThemeRes(themeRes)
    }

    fun enableDynamicTheming() {
        AppticsModule.setDynamicTheming(true)
    }

    fun setStatusBarAppearance(isLight: Boolean) {
        AppticsModule.setStatusBarAppearance(isLight)
    }

    /**
     * Holds at most one listener; setting a new one, or null, replaces the old one.
     */
    private var themeDarkModeListener: ThemeDarkModeListener? = null

    fun getThemeDarkModeListener(): ThemeDarkModeListener? {
        return themeDarkModeListener
    }

    fun setThemeDarkModeListener(themeDarkModeListener: ThemeDarkModeListener?) {
        this@AppticsSettings.themeDarkModeListener = themeDarkModeListener
    }

    /**
     * A lambda form of setThemeDarkModeListener: it wraps the lambda and replaces any listener set
     * before.
     */
    fun darkModeStateListener(isDarkMode: (Boolean) -> Unit) {
        themeDarkModeListener = ThemeDarkModeListener { isDarkMode(it) }
    }

    fun setPopupThemeRes(popupThemeRes: Int) {
        AppticsModule.setPopupThemeRes(popupThemeRes)
    }

}

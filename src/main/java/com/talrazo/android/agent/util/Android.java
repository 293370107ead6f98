package com.talrazo.android.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebSettings;

import java.lang.reflect.Method;

import junit.framework.AssertionFailedError;

/**
 * Holder of static helpers that query the Android device and runtime.
 */
public final class Android {

    private Android() {
    }

    /**
     * Reads the "net.hostname" system property through the hidden SystemProperties class. Returns
     * defaultName when the property is unset or empty, or when the class cannot be reached.
     */
    public static String getHostName(final String defaultName) {
        try {
            final Method get = Class.forName("android.os.SystemProperties")
                                    .getMethod("get", String.class, String.class);
            return (String) get.invoke(null, "net.hostname", defaultName);
        } catch (ReflectiveOperationException e) {
            return defaultName;
        }
    }

    /**
     * The WebView's default user agent. Where no WebView is available, such as under Robolectric,
     * the VM's "http.agent" property is returned instead, which may be null.
     */
    public static String getUserAgent(final Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            return System.getProperty("http.agent");
        }
    }

    /**
     * True when the active network exists and is connected.
     */
    public static boolean isConnected(final Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null) && networkInfo.isConnected();
    }

    /**
     * Throws AssertionFailedError when called on the main (UI) thread. Being an Error, it is not
     * swallowed by callers' catch (Exception) blocks.
     */
    public static void denyUIThreadAccess() {
        if (isUIThread()) {
            throw new AssertionFailedError("Access from the UI thread denied.");
        }
    }

    /**
     * Throws AssertionFailedError when called on any thread other than the main (UI) thread.
     */
    public static void denyNonUIThreadAccess() {
        if (!isUIThread()) {
            throw new AssertionFailedError("Access from a non-UI thread denied.");
        }
    }

    private static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}

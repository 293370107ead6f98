/*
 * Static helpers that bootstrap the analytics engine and read app, device and network state. Most
 * getters delegate to Singleton.engine, so they work only after initAnalytics has created it. The
 * rest query Android system services through getContext, which also comes from the engine. Logging
 * goes through printLog, which stays silent unless the engine's showLogs returns true.
 */
package com.zoho.zanalytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

class Utils {

    /**
     * Strokes must exist before startEngine, because it is passed in as the engine's Valves; every
     * exception is caught and logged, so callers never see the declared one.
     */
    static void initAnalytics(Application application) throws Exception {
        try {
            EngineImpl.createEngine();
            StrokesImpl.createStrokes();
            Singleton.engine.startEngine(application,Singleton.strokes);
        } catch (Exception e) {
            printErrorLog(e);
        }
    }

    static Context getContext(){
        return Singleton.engine.getContext();
    }

    static Activity getCurrentActivity() {
        return Singleton.engine.getActivity();
    }

    static String getTimeZone() {
        return Singleton.engine.getTimeZone();
    }

    /**
     * Only the large and xlarge screen-size buckets count as a tablet; small and normal do not.
     */
    static boolean isTablet(){
        boolean xlarge = ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    static String getOrientation() {
        // Rotations 0, 90 and 180 map to their own labels; any other value, in practice 270, falls
        // to "reverse landscape".
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return "portrait";
            case Surface.ROTATION_90:
                return "landscape";
            case Surface.ROTATION_180:
                return "reverse portrait";
            default:
                return "reverse landscape";
        }
    }

    static long getCurrentTimeInMilli(){
        return System.currentTimeMillis();
    }

    static String getEdgeStatus(){
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Any network type not listed here, such as NETWORK_TYPE_UNKNOWN, returns "Unknown".
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "Unknown";
        }
    }

    /**
     * Returns quietly when logs are off or the message is null, and swallows any exception, so
     * logging never throws; the tag reads like "ZAnalytics V1.4.1".
     */
    static void printLog(String log) {
        try {
            if(!showLogs()){
               return;
            }
            if (log != null) {
                Log.d("ZAnalytics" + " V" + Utils.getZAnalyticsVersion(), log);
            }
        } catch (Exception e) {
        }
    }

    static void printErrorLog(Throwable e) {
        // The stack trace is turned into text and passes through printLog, so the same showLogs
        // gate applies.
        Utils.printLog(StackTraceBuilder.getStackTrace(e));
    }

    static String getBatteryLevel(Context context) {
        // Registering a null receiver returns the sticky battery intent without registering
        // anything.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        double battery = -1;
        // The percentage is level over scale as a double; level 45 with scale 50 returns "90.0",
        // and missing extras return "-1.0".
        if (level >= 0 && scale > 0) {
            battery = (level * 100) / (double) scale;
        }
        return battery + "";
    }

    static boolean isNetAvailable() {
        // Returns false when there is no active network, when it is not connected, or when any
        // lookup throws.
        boolean cState = false;
        try {
            ConnectivityManager cManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo cInfo = cManager.getActiveNetworkInfo();
            cState = cInfo != null && cInfo.isConnected();
        } catch (Exception e) {
        }
        return cState;
    }

    static String readResponse(InputStream inputStream) throws Exception {
        // available() only sizes the buffer. The lines are joined without separators, and a read
        // error is thrown to the caller rather than returning the text read so far.
        StringBuilder response = new StringBuilder(inputStream.available());
        BufferedReader reader = null;
        try {
            // Decodes with the platform default charset; closing the reader in finally also closes
            // inputStream.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    printLog(e.getMessage());
                }
            }
        }
        return response.toString();
    }

    static int adjustAlpha(int color, float factor) {
        // Only alpha is scaled, rounding to the nearest integer; alpha 200 with factor 0.5 gives
        // 100, and red, green and blue stay unchanged.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Uses px = dp × densityDpi / 160; for example, 10 dp at 480 dpi gives 30 px.
        return dp * (metrics.densityDpi / 160f);
    }

    static void applyLocale(Activity activity){
        // Does nothing when no language is set; the country code is used only together with a
        // language.
        if(Singleton.engine.languageCode != null) {
            Locale locale;
            if(Singleton.engine.countryCode != null) {
                locale = new Locale(Singleton.engine.languageCode,Singleton.engine.countryCode);
            } else {
                locale = new Locale(Singleton.engine.languageCode);
            }
            // Changes the JVM-wide default locale and the resources of the activity's base
            // context, so later string lookups there use the new locale.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
        }
    }

    static String getApiToken() {
        return Singleton.engine.getApiToken();
    }

    static String getAppName() {
        return Singleton.engine.getAppName();
    }

    static int getAppMode() {
        return Singleton.engine.getAppMode();
    }

    static String getDeviceName() {
        return Singleton.engine.getDeviceName();
    }

    static String getAndroidVersion() {
        return Singleton.engine.getAndroidVersion();
    }

    static String getAppVersionName() {
        return Singleton.engine.getAppVersionName();
    }

    static String getCountryName() {
        return Singleton.engine.getCountryName();
    }

    static String getAppVersionCode() {
        return Singleton.engine.getAppVersionCode();
    }

    static String getZAnalyticsVersion() {
        // Fixed library version, used in the log tag.
        return "1.4.1";
    }

    static Boolean showLogs() {
        return Singleton.engine.showLogs();
    }

    static Boolean allowBgSync() {
        return Singleton.engine.allowBgSync();
    }

    static String getBaseUrl() {
        return Singleton.engine.getBaseUrl();
    }

    static String getApiLevel() {
        try{
            // Returns SDK_INT as text; "0" is returned only if reading it throws.
            return Build.VERSION.SDK_INT + "";
        }
        catch (Exception e)
        {
        }
        return "0";
    }

    static String getDeviceUDID() {
        return Singleton.engine.getDeviceUUID();
    }

    static String getIdentifier() {
        return Singleton.engine.getIdentifier();
    }

    static String getServiceProvider() {
        return Singleton.engine.getServiceProvider();
    }

    static void updateMeta(){
        Singleton.engine.updateMetaData();
    }
}

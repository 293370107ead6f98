/*
 * Holds the analytics engine's runtime state and starts it once. startEngine picks a network
 * stack, builds the user agent, creates a single-thread executor and queues INIT_APP and then
 * SYNC_ON_OPEN. It also installs the crash handler and enables Sync. Later background work goes
 * through submitTask onto that same executor, so every task runs one at a time in submission
 * order. setEnabled switches isStrokesRunning and the scheduler on Singleton.strokes together and
 * records the result in status, which LPRunner reads to avoid redundant toggles. Utils reaches
 * this instance only through Singleton.engine, which createEngine sets.
 */
package com.zoho.zanalytics;

import android.app.Application;
import android.graphics.Typeface;

import com.zoho.zanalytics.corePackage.Engine;
import com.zoho.zanalytics.corePackage.Valves;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class EngineImpl extends Engine {

    private boolean isRunning = false;
    boolean status = true;
    boolean isStrokesRunning = true;
    boolean screenTrackingEnabled = true;
    String overridedUserAgent = "";
    String languageCode = null, countryCode = null;
    private ExecutorService lpService = null;
    private Future<?> lpFuture = null;
    Thread.UncaughtExceptionHandler defaultHandler;
    int userConsentImageDrawable = -1, logoImage = -1, userConsentTextTitleColorRes = -1, userConsentTextDescColorRes = -1;
    Typeface userConsentTypeface = null;
    ZAExceptionHandler exceptionHandler = new ZAExceptionHandler();

    NetworkStack networkStack;

    /**
     * Produces "AppName/VersionName (Android X; Device)"; for example, name Demo, version 2.0,
     * Android 13 and device Pixel give "Demo/2.0 (Android 13; Pixel)".
     */
    private static String buildUserAgent() {
        return Utils.getAppName() + "/" + Utils.getAppVersionName() + " (Android " + Utils.getAndroidVersion() + "; " + Utils.getDeviceName() + ")";
    }

    static void createEngine() {
        // Replaces any previous engine, so every field starts again from its default value.
        Singleton.engine = new EngineImpl();
    }

    @Override
    protected void startEngine(Application application, Valves valves) throws Exception {
        // The superclass start runs on every call, even when already running; the isRunning guard
        // only skips the setup below.
        super.startEngine(application, valves);
        if (isRunning) {
            return;
        }
        // OkHttp3 is still detected, but the HttpURLConnection stack is always used afterwards.
        try
        {
            Class.forName("okhttp3.OkHttpClient");
            Class.forName("okhttp3.Request");
            networkStack = new OkHttp3Stack();
        }
        catch (Exception e)
        {
            networkStack = new HUrlStack();
        }
        networkStack = new HUrlStack();
        overridedUserAgent = EngineImpl.buildUserAgent();
        // The executor is created only once, so INIT_APP and SYNC_ON_OPEN are queued ahead of
        // anything passed to submitTask.
        if (lpService == null) {
            lpService = Executors.newSingleThreadExecutor();
            lpService.submit(LPRunner.INIT_APP);
            lpService.submit(LPRunner.SYNC_ON_OPEN);
        }
        // The previous default handler is kept in defaultHandler, and the ZAnalytics handler is
        // installed only when the current default is not already one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(defaultHandler instanceof ZAExceptionHandler)){
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }
        Sync.enable();
        // Set last, so an exception earlier in the setup leaves it false and a later call repeats
        // the setup.
        isRunning = true;
    }

    /**
     * Passing false stops the flag and the scheduler, and true restarts both; status is written
     * only after the switch finishes.
     */
    void setEnabled(Application application, boolean status) {
        if (!status) {
            stopSingletonEngine();
            Singleton.strokes.stopScheduler();
        } else {
            startSingletonEngine();
            Singleton.strokes.setupScheduler(true);
        }
        this.status = status;
    }

    /**
     * A task submitted before startEngine has created the executor is dropped without notice;
     * lpFuture keeps only the most recent task's Future.
     */
    void submitTask(Runnable task) {
        if (lpService != null) {
            lpFuture = lpService.submit(task);
        }
    }

    Future<?> getLpFuture() {
        return lpFuture;
    }

    /**
     * Only clears the flag and logs; the caller stops the scheduler separately.
     */
    private void stopSingletonEngine() {
        try {
            isStrokesRunning = false;
            Utils.printLog("ZAnalytics Disabled.");
        } catch (Exception e) {
            Utils.printErrorLog(e);
        }
    }

    private void startSingletonEngine() {
        try {
            isStrokesRunning = true;
            Utils.printLog("ZAnalytics Enabled.");
        } catch (Exception e) {
            Utils.printErrorLog(e);
        }
    }
}

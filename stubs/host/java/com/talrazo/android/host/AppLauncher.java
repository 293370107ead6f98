/*
 * Host part of running the app, not app code: the app launcher. It starts the app as a device
 * would, with Robolectric as its host, and does nothing in the app's place (no taps, no data).
 * The monitoring server stand-in comes up, Robolectric creates the manifest's AgentApplication,
 * the manifest's MAIN/LAUNCHER activity is started, then every activity and service that the app
 * starts with an intent, in turn; each screen shown is saved as target/launcher/NN-<Activity>.png.
 * The main looper runs for -Dlaunch.seconds (default 30), then the run stops. Not a test: its
 * name keeps it out of the test run; start it with
 *
 *   mvn -B test -Dtest=AppLauncher -Dlaunch.seconds=30
 */
package com.talrazo.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import com.talrazo.android.agent.MonitoringServerProcess;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private static final long STEP_MILLIS = 100;
    private final File screens = new File("target/launcher");
    private int screenCount;

    @Test
    public void launch() throws Exception {
        MonitoringServerProcess.start(null);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[launcher] application " + app.getClass().getName());
        ShadowApplication host = shadowOf(app);
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        ActivityController<?> top = null;
        Map<String, ServiceController<?>> services = new HashMap<>();
        Map<String, Integer> lastStartIds = new HashMap<>();
        long end = System.currentTimeMillis() + 1000 * Long.getLong("launch.seconds", 30);
        screens.mkdirs();
        for (File old : screens.listFiles()) old.delete();
        while (System.currentTimeMillis() < end) {
            for (Intent intent; (intent = host.getNextStartedActivity()) != null; ) {
                ComponentName name = intent.resolveActivity(app.getPackageManager());
                if (name == null) {
                    System.out.println("[launcher] no activity for " + intent);
                    continue;
                }
                if (top != null) {
                    top.pause().stop();
                    if (top.get().isFinishing()) top.destroy();
                }
                top = Robolectric.buildActivity(Class.forName(name.getClassName()).asSubclass(Activity.class), intent).setup();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("[launcher] activity " + name.getClassName() + (top.get().isFinishing() ? " (finished)" : ""));
                if (!top.get().isFinishing()) saveScreen(top.get());
            }
            for (Intent intent; (intent = host.getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                ServiceController<?> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                    System.out.println("[launcher] service " + name + " created");
                }
                int startId = lastStartIds.merge(name, 1, Integer::sum);
                System.out.println("[launcher] service " + name + " start " + startId + " " + intent.getExtras());
                service.get().onStartCommand(intent, 0, startId);
            }
            // A service stops when it stops itself with its latest start id.
            services.entrySet().removeIf(entry -> {
                ShadowService shadow = shadowOf(entry.getValue().get());
                if (!shadow.isStoppedBySelf() || shadow.getStopSelfResultId() != lastStartIds.get(entry.getKey())) return false;
                entry.getValue().destroy();
                lastStartIds.remove(entry.getKey());
                System.out.println("[launcher] service " + entry.getKey() + " stopped");
                return true;
            });
            Thread.sleep(STEP_MILLIS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        }
        System.out.println("[launcher] stopped after " + Long.getLong("launch.seconds", 30) + " s");
    }

    private void saveScreen(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++screenCount, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[launcher] screen " + file);
    }
}

/*
 * Exercises the monitors screen with rows written directly through the DAO session. It covers the
 * list and its status icons, the details pane that slides over the list at phone size, the options
 * menu, and a list load cancelled by stopping the screen. openMonitors turns the poller preference
 * off and opens the screen in touch mode. waitForList idles until the list's loader has delivered
 * rows, and click and slide drive and draw the pane animation. Database writes go through
 * inBackground; monitor and data build the rows, and every data row is stamped at POLLED.
 */
package com.talrazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import com.talrazo.android.agent.db.DaoSession;
import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorData;

@RunWith(RobolectricTestRunner.class)
public class MonitorsActivityTest extends AppTestSupport {

    /**
     * A fixed poll time in epoch milliseconds. data sets the execution end and the content end as
     * offsets from it, and the details pane prints it as a time of day.
     */
    private static final long POLLED = 1_700_000_000_000L;

    /** At the default phone size the panes slide: the list shows first, a click shows the details, Back the list. */
    @Test
    public void listShowsMonitorsWithTheirIconsAndAClickFillsTheDetailsPane() throws Exception {
        DaoSession session = daoSession();
        // Alpha answered 200, Beta failed with an error, and Gamma is a discovery monitor with no
        // data row, so together they cover the three icons checked below.
        inBackground(() -> {
            session.insert(monitor("a", "Alpha", false));
            session.insert(monitor("b", "Beta", false));
            session.insert(monitor("g", "Gamma", true));
            session.insert(data("a", 200, null));
            return session.insert(data("b", null, "ConnectException"));
        });
        MonitorsActivity screen = openMonitors().get();
        ListView list = waitForList(screen, 3);
        String[] labels = {"Alpha", "Beta", "Gamma"};
        int[] icons = {R.drawable.available, R.drawable.unavailable, R.drawable.discovery};
        for (int i = 0; i < 3; i++) {
            TextView row = (TextView) list.getChildAt(i);
            assertEquals(labels[i], row.getText().toString());
            // The icon sits in compound drawable slot 2, the right-hand one, and is matched by the
            // resource it was created from.
            assertEquals(icons[i], shadowOf(row.getCompoundDrawables()[2]).getCreatedFromResId());
        }

        ViewGroup details = screen.findViewById(R.id.monitors_details_container);
        assertEquals(screen.getString(R.string.monitors_default_select_a_monitor),
                ((TextView) details.getChildAt(0)).getText().toString());
        int listWidth = screen.findViewById(R.id.monitors_list_container).getWidth();
        // Before any click, the details pane starts exactly where the list ends, so it lies off to
        // the right and the list is in view.
        assertTrue("list pane out of sight", listWidth > 0 && details.getLeft() == listWidth);

        click(list, 0);
        assertEquals("details pane does not cover the list", 0, details.getLeft());
        assertEquals("Alpha", text(screen, R.id.url_monitor_details_label_textview));
        assertEquals("http://127.0.0.1/a", text(screen, R.id.url_monitor_details_url_textview));
        assertEquals(DateFormat.getTimeFormat(screen).format(new Date(POLLED)),
                text(screen, R.id.url_monitor_details_last_polled_textview));
        // 250 ms is the content end minus the poll time: (POLLED + 250) − POLLED.
        assertEquals("250 ms", text(screen, R.id.url_monitor_details_response_time_textview));

        // Gamma has no data row, so its last-polled field shows the not-yet-polled text.
        click(list, 2);
        assertEquals(screen.getString(R.string.url_monitor_details_not_yet_polled),
                text(screen, R.id.url_monitor_details_last_polled_textview));

        // Back slides the list into view again instead of finishing the screen.
        screen.onBackPressed();
        slide(list);
        assertEquals("Back did not show the list", listWidth, details.getLeft());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void menuRefreshReloadsTheListAndPrivacyPolicyOpensTheBrowser() throws Exception {
        MonitorsActivity screen = openMonitors().get();
        // The list is loaded empty first; the row inserted next stays out of sight until refresh
        // reloads the list.
        waitForList(screen, 0);
        DaoSession session = daoSession();
        inBackground(() -> session.insert(monitor("a", "Alpha", false)));
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);

        screen.onOptionsItemSelected(menu.findItem(R.id.monitors_action_refresh));
        waitForList(screen, 1);

        // An item that a fragment adds is left to the fragment; the up arrow is still handled here.
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST)));
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        screen.onOptionsItemSelected(menu.findItem(R.id.monitors_action_privacy));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // URI_PRIVACY is private, so reflection reads it to compare with the data of the browser
        // intent.
        java.lang.reflect.Field privacy = MonitorsActivity.class.getDeclaredField("URI_PRIVACY");
        privacy.setAccessible(true);
        assertEquals(privacy.get(null), browser.getDataString());
    }

    /** A load that stopping the screen cancels runs again at the next start, instead of being replayed as cancelled. */
    @Test
    public void loadCancelledByStoppingTheScreenRunsAgainAtTheNextStart() throws Exception {
        DaoSession session = daoSession();
        inBackground(() -> {
            // This has to happen before the transaction below opens, so that the transaction
            // blocks the list's query.
            session.getDatabase().disableWriteAheadLogging();
            return session.insert(monitor("a", "Alpha", false));
        });
        CountDownLatch locked = new CountDownLatch(1), release = new CountDownLatch(1);
        // Without write-ahead logging an open transaction holds the database, so the list's load
        // waits in its query until the screen has stopped.
        Thread holder = new Thread(() -> {
            session.getDatabase().beginTransaction();
            locked.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            session.getDatabase().endTransaction();
        });
        holder.start();
        // Waits until the transaction is open, so the screen's first load is sure to block.
        locked.await();
        ActivityController<MonitorsActivity> controller = openMonitors();
        ListFragment list = (ListFragment) controller.get().getFragmentManager().findFragmentById(R.id.monitors_list_container);
        // The list fragment's loader has id 0. It is captured before the stop, so its cancel state
        // can still be watched afterwards.
        AsyncTaskLoader<?> loader = (AsyncTaskLoader<?>) list.getLoaderManager().getLoader(0);
        // Stopping while the query is blocked cancels the load; releasing the lock afterwards lets
        // the cancelled query end.
        controller.pause().stop();
        release.countDown();
        holder.join();
        // Waits until the loader no longer reports a cancelled background load, so the restart
        // below begins from a loader at rest.
        idleUntil(() -> !loader.isLoadInBackgroundCanceled());
        controller.start().resume();
        waitForList(controller.get(), 1);
    }

    /** Opens the screen in touch mode, as a phone user does: out of it, a focused list keeps the panes closed. */
    private static ActivityController<MonitorsActivity> openMonitors() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Context context = RuntimeEnvironment.getApplication();
        // Set before the screen is built, so the screen reads it as off from its first start.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.preference_poller_enabled), false).commit();
        return Robolectric.buildActivity(MonitorsActivity.class).setup();
    }

    /** Idles the main looper until the list's loader has delivered at least count rows. */
    private static ListView waitForList(MonitorsActivity screen, int count) throws InterruptedException {
        ListView list = screen.findViewById(android.R.id.list);
        // Counting child views as well waits for the rows to be laid out, because callers use
        // getChildAt on them right after.
        idleUntil(() -> list.getAdapter() != null && list.getCount() >= count && list.getChildCount() >= count);
        return list;
    }

    private static void click(ListView list, int position) {
        // The position also serves as the row id; slide then runs the pane animation to its end.
        list.performItemClick(list.getChildAt(position), position, position);
        slide(list);
    }

    /** Lets a pane slide finish: a second of 16 ms frames, each drawn, since drawing moves the panes. */
    private static void slide(ListView list) {
        View root = list.getRootView();
        // An offscreen bitmap the size of the root view gives draw a target; 60 frames of 16 ms
        // each cover 960 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private static String text(MonitorsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static UrlMonitor monitor(String key, String label, boolean discovery) {
        UrlMonitor monitor = new UrlMonitor();
        monitor.setKey(key);
        monitor.setLabel(label);
        monitor.setUrl("http://127.0.0.1/" + key);
        monitor.setMethod("GET");
        monitor.setDiscovery(discovery);
        return monitor;
    }

    private static UrlMonitorData data(String key, Integer status, String error) {
        UrlMonitorData data = new UrlMonitorData();
        data.setUrlMonitorKey(key);
        data.setLastData(true);
        data.setTime(POLLED);
        data.setStatusCode(status);
        data.setError(error);
        data.setExecutionTime(POLLED + 120);
        data.setContentEndTime(POLLED + 250);
        return data;
    }
}

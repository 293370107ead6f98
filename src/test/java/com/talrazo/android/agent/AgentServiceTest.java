/*
 * Robolectric tests that drive AgentService through its command intents against a monitoring
 * server process started before each test. They check the notification, the wake lock, the bodies
 * the collector stored as files, the database rows and the stopping of the service. Every command
 * goes through send, which builds the service on the first intent and reuses the controller
 * afterwards. The @After hook therefore stops monitoring unless a test already set service back to
 * null. Database reads go through inBackground because the app only allows them off the main
 * thread.
 */
package com.talrazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPowerManager;

import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorData;
import com.talrazo.android.agent.db.UrlMonitorDataDao;

@RunWith(RobolectricTestRunner.class)
public class AgentServiceTest extends AppTestSupport {

    /**
     * Null until the first send, and set to null again by tests whose own command already stopped
     * the service.
     */
    private ServiceController<AgentService> service;

    /**
     * commit writes at once, so the service sees both keys on the next command. The agent key
     * comes back as locid in the uploads, and a boot only starts monitoring while keys are stored.
     */
    static void storeKeys() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_api_key), "dk-plain-7f3a91c2")
                .putString(app.getString(R.string.preference_agent_key), "agent-plain-0001").commit();
    }

    /** The bodies the stand-in's collector has stored, oldest first, joined from index from on. */
    static String received(int from) {
        // Sorting by file name gives the oldest-first order that the from index counts in.
        try (Stream<Path> files = Files.list(MonitoringServerProcess.RECEIVED)) {
            List<Path> bodies = files.filter(p -> p.getFileName().toString().startsWith("collector-")).sorted()
                    .collect(Collectors.toList());
            StringBuilder all = new StringBuilder();
            // from is clamped to the list size, so asking past the end gives an empty string: with
            // 3 bodies, from 5 becomes subList(3, 3).
            for (Path body : bodies.subList(Math.min(from, bodies.size()), bodies.size()))
                all.append(Files.readString(body, StandardCharsets.UTF_8)).append('\n');
            return all.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int receivedCount() {
        // Every body is followed by a newline, and the limit of -1 keeps the trailing empty piece.
        // For example "a\nb\n" splits into three pieces, giving 2. With one-line bodies this
        // equals the number of bodies, which callers pass back to received as a start index.
        return received(0).split("\n", -1).length - 1;
    }

    private void send(Intent intent) {
        // The first intent creates the service and starts it with id 1. Every later command reuses
        // that instance with id 2, which the stop test expects stopSelfResult to have used.
        if (service == null) service = Robolectric.buildService(AgentService.class, intent).create().startCommand(0, 1);
        else service.withIntent(intent).startCommand(0, 2);
    }

    private void send(String command) {
        send(new Intent(RuntimeEnvironment.getApplication(), AgentService.class).putExtra(AgentService.KEY_COMMAND, command));
    }

    /** A session for use inside inBackground. */
    private List<UrlMonitorData> lastData() {
        try {
            // Rows flagged LastData, ordered by monitor key so that list positions stay stable
            // between calls.
            return inBackground(() -> session().queryBuilder(UrlMonitorData.class)
                    .where(UrlMonitorDataDao.Properties.LastData.eq(true))
                    .orderAsc(UrlMonitorDataDao.Properties.UrlMonitorKey).list());
        } catch (Exception e) {
            // Unchecked, so the method can be called inside the BooleanSupplier that idleUntil
            // takes.
            throw new RuntimeException(e);
        }
    }

    @Before
    public void startServerAndStoreKeys() throws Exception {
        // The keys are stored after the server starts and before any test sends a command that
        // reads them.
        MonitoringServerProcess.start("plain");
        storeKeys();
    }

    @After
    public void stopMonitoring() {
        // Keeps a running service's scheduled polls from carrying over into the next test.
        if (service != null) send(AgentService.COMMAND_STOP_MONITORING);
    }

    @Test
    public void startMonitoringPollsBothPagesStoresAndUploadsTheResultsBesideTheAgentStatus() throws Exception {
        // Counted before starting, so received(before) only shows this test's uploads.
        int before = receivedCount();
        send(AgentService.COMMAND_START_MONITORING);
        assertEquals(AgentService.DEFAULT_CHANNEL_ID,
                shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Polls run off the main thread against a separate process, so the test waits on stored
        // bodies instead of using a fixed delay.
        idleUntil(() -> received(before).contains("mid=\"100001\"") && received(before).contains("mid=\"100002\""));
        String sent = received(before);
        assertTrue(sent.contains("<DC locid=\"agent-plain-0001\""));
        // The second monitor's entry carries its two content-check flags right after its mid.
        assertTrue(sent.contains("mid=\"100002\" acontentcheck=\"false\" ucontentcheck=\"false\""));
        List<UrlMonitorData> last = lastData();
        assertEquals(2, last.size());
        assertEquals(Integer.valueOf(200), last.get(1).getStatusCode());
        // The recorded address shows that the poll reached the local server.
        assertEquals("127.0.0.1", last.get(1).getIPAddress());
    }

    @Test
    public void reconcileFromTheMonitorsMenuPicksUpAChangedConfiguration() throws Exception {
        send(AgentService.COMMAND_START_MONITORING);
        // Waits for the first round of uploads, so the monitor exists before its configuration is
        // changed.
        idleUntil(() -> receivedCount() > 0 && received(0).contains("mid=\"100002\""));
        MonitorsActivity activity = Robolectric.buildActivity(MonitorsActivity.class).setup().get();
        Path config = MonitoringServerProcess.DATA.resolve("config.xml");
        // Monitor 100002 gets a new label, and its ut value goes up by one.
        Files.writeString(config, Files.readString(config)
                .replace("<UC mid=\"100002\" ut=\"1700000000000\" l=\"Login form\"",
                        "<UC mid=\"100002\" ut=\"1700000000001\" l=\"Sign-in form\""));
        // Counted after the first round, so the final check only sees uploads sent after the
        // reconcile.
        int before = receivedCount();

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Robolectric only records the service start that the menu item triggers, so the intent is
        // fetched and delivered through send.
        activity.onOptionsItemSelected(menu.findItem(R.id.monitors_action_reconcile));
        Intent reconcile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips any earlier recorded starts until the load-configuration intent comes up.
        while (!AgentService.COMMAND_LOAD_CONFIGURATION.equals(reconcile.getStringExtra(AgentService.KEY_COMMAND)))
            reconcile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        send(reconcile);

        ListFragment list = (ListFragment) activity.getFragmentManager().findFragmentById(R.id.monitors_list_container);
        // The new label only shows once the reloaded configuration is stored and the list fragment
        // has refreshed.
        idleUntil(() -> {
            ListAdapter adapter = list.getListAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                if (((UrlMonitor) adapter.getItem(i)).getLabel().equals("Sign-in form")) return true;
            return false;
        });
        // The changed monitor's task was replaced, so it polled again at once.
        idleUntil(() -> received(before).contains("mid=\"100002\""));
    }

    @Test
    public void stopMonitoringReleasesTheWakeLockAndStopsTheService() throws Exception {
        send(AgentService.COMMAND_START_MONITORING);
        // Waits until both monitors have a stored result, so the stop comes after at least one
        // poll.
        idleUntil(() -> lastData().size() == 2);
        send(AgentService.COMMAND_STOP_MONITORING);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Stopped with the stop command's own id: an older one would leave the service running.
        assertEquals(2, shadowOf(service.get()).getStopSelfResultId());
        // The service has already stopped, so the @After hook must not send another command.
        service = null;
    }

    @Test
    public void logoutDeletesKeysConfigurationAndData() throws Exception {
        send(AgentService.COMMAND_START_MONITORING);
        idleUntil(() -> lastData().size() == 2);
        send(AgentService.COMMAND_LOGOUT);
        // Null means that no keys remain stored.
        assertNull(LoginHelper.getKeys(RuntimeEnvironment.getApplication(), null));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Monitors, their data and their keywords are all deleted.
        assertEquals(0, (long) inBackground(() -> session().getUrlMonitorDao().count()));
        assertEquals(0, (long) inBackground(() -> session().getUrlMonitorDataDao().count()));
        assertEquals(0, (long) inBackground(() -> session().getUrlMonitorKeywordDao().count()));
        service = null;
    }

    @Test
    public void bootStartsMonitoringOnlyWithKeysStoredAndPollingOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so the boot receiver handles the broadcast before the started
        // services are inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedService also removes the intent, so the later null checks only see starts
        // caused by the later broadcasts.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(AgentService.COMMAND_START_MONITORING, start.getStringExtra(AgentService.KEY_COMMAND));
        send(start);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_poller_enabled), false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With polling switched off, a boot starts nothing even though keys are stored.
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_poller_enabled), true).commit();
        // Polling is back on, so the missing keys alone must block the start.
        LoginHelper.deleteKeys(app, null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}

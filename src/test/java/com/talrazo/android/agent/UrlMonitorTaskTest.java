/*
 * Tests UrlMonitorTask.run against the local monitoring server started before each test. Each test
 * loads a URL monitor for key "m" from configuration XML into the database, may fill its queue of
 * UrlMonitorData rows, and runs the task on a background thread. It then checks two things: the
 * bodies the server received after the count taken just before the run, and the rows left in the
 * database.
 */
package com.talrazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talrazo.android.agent.db.DaoSession;
import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorDao;
import com.talrazo.android.agent.db.UrlMonitorData;
import com.talrazo.android.agent.db.UrlMonitorDataDao;

@RunWith(RobolectricTestRunner.class)
public class UrlMonitorTaskTest extends AppTestSupport {

    @Before
    public void startServerAndStoreKeys() throws Exception {
        MonitoringServerProcess.start("plain");
        AgentServiceTest.storeKeys();
    }

    /**
     * Builds one UC element for key "m" that polls status.html on the pages port, and puts the
     * discovery attribute in by rewriting its "<UC " prefix. It loads the element inside an APP
     * root through updateUrlMonitors, then reads back the row stored under key "m".
     */
    private UrlMonitor monitor(String discovery) throws Exception {
        return inBackground(() -> {
            DaoSession session = session();
            ConfigurationHelper.updateUrlMonitors(new StringReader("<APP>" + UrlMonitorPollerTest.uc("m",
                    "http://127.0.0.1:" + MonitoringServerProcess.PAGES_PORT + "/status.html", "m=\"G\"", "")
                    .replace("<UC ", "<UC discovery=\"" + discovery + "\" ") + "</APP>"), session);
            return session.getUrlMonitorDao().queryBuilder().where(UrlMonitorDao.Properties.Key.eq("m")).unique();
        });
    }

    /**
     * Rows whose LastData flag equals the argument: false gives the rows still waiting for upload,
     * true gives the kept last-data copies.
     */
    private List<UrlMonitorData> stored(boolean lastData) throws Exception {
        return inBackground(() -> session().queryBuilder(UrlMonitorData.class)
                .where(UrlMonitorDataDao.Properties.LastData.eq(lastData)).list());
    }

    /** The number of Url elements in each collector body received since body from. */
    private static List<Integer> uploadedBatches(int from) {
        List<Integer> batches = new ArrayList<>();
        for (String body : AgentServiceTest.received(from).split("\n"))
            if (!body.isEmpty()) batches.add(body.split("<Url ", -1).length - 1);
        return batches;
    }

    @Test
    public void theQueueIsUploadedOldestFirstInBatchesOfTwentyAndOneLastDataCopyIsKept() throws Exception {
        UrlMonitor monitor = monitor("false");
        inBackground(() -> {
            DaoSession session = session();
            // The third argument numbers the queued rows 1 to 44; the order check below looks for
            // these numbers as ct values.
            for (int i = 1; i <= 44; i++)
                session.insert(new UrlMonitorData(null, "m", i, false, false, 200, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, null, null, null));
            // A last-data row with status 500. After the run, exactly one last-data row must
            // remain, carrying status 200, so this row is replaced rather than kept alongside the
            // new one.
            session.insert(new UrlMonitorData(null, "m", 0, true, false, 500, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, null));
            return null;
        });
        int before = AgentServiceTest.receivedCount();
        inBackground(() -> {
            new UrlMonitorTask(monitor).run();
            return null;
        });
        // The 44 queued rows plus the run's own poll make 45 entries, sent as 20, 20 and 5.
        assertEquals(List.of(20, 20, 5), uploadedBatches(before));
        String sent = AgentServiceTest.received(before);
        // The first test, index ≥ 0, proves ct="1" was sent at all; the second proves it went
        // before ct="44".
        assertTrue(0 <= sent.indexOf("ct=\"1\"") && sent.indexOf("ct=\"1\"") < sent.indexOf("ct=\"44\""));
        assertEquals(0, stored(false).size());
        List<UrlMonitorData> last = stored(true);
        assertEquals(1, last.size());
        assertEquals(Integer.valueOf(200), last.get(0).getStatusCode());
    }

    @Test
    public void aDiscoveryPollKeepsNoLastDataAndAsksForAConfigurationReload() throws Exception {
        UrlMonitor monitor = monitor("true");
        int before = AgentServiceTest.receivedCount();
        inBackground(() -> {
            new UrlMonitorTask(monitor).run();
            return null;
        });
        // A discovery run uploads only its own poll result: one body with one Url.
        assertEquals(List.of(1), uploadedBatches(before));
        assertEquals(0, stored(true).size());
        Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AgentService.COMMAND_LOAD_CONFIGURATION, reload.getStringExtra(AgentService.KEY_COMMAND));
        // No second start request, so the run asks for exactly one reload.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}

/*
 * Runs UrlMonitorPoller against a JDK HttpServer on a free loopback port, started and stopped
 * around each test. Its handler records the last request for each path and answers by path:
 * /secret needs the expected Basic credentials, /missing gives 404, /empty gives 204, /silent
 * drops the connection, and every other path gives PAGE. Monitors reach the poller the way they do
 * in the app: configure feeds UC elements built by uc through ConfigurationHelper and reads the
 * stored monitors back, and poll runs the poller off the main thread and returns its data row.
 */
package com.talrazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrazo.android.agent.db.DaoSession;
import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorDao;
import com.talrazo.android.agent.db.UrlMonitorData;
import com.talrazo.android.agent.util.Utils;

/** Polls of a plain-HTTP server in this JVM that answers one page and records each request. */
@RunWith(RobolectricTestRunner.class)
public class UrlMonitorPollerTest extends AppTestSupport {

    /**
     * The body that every answering path sends; the keyword checks and the expected MD5 are all
     * worked out against it.
     */
    static final String PAGE = "<p>Hello World</p><p>uptime: 42 days</p>";
    private HttpServer server;
    private String base;
    /** The last request per path: method, headers (lower-case names) and body. */
    private final Map<String, String> requests = new ConcurrentHashMap<>();

    @Before
    public void startPages() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopPages() {
        server.stop(0);
    }

    private void answer(HttpExchange ex) throws java.io.IOException {
        StringBuilder r = new StringBuilder(ex.getRequestMethod()).append('\n');
        // Header names are lower-cased, so the checks do not depend on the case the client sends.
        ex.getRequestHeaders().forEach((k, v) -> r.append(k.toLowerCase()).append(": ").append(String.join(",", v)).append('\n'));
        r.append('\n').append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Keyed by path alone, so the query string is ignored and a later request to the same path
        // replaces the record.
        requests.put(ex.getRequestURI().getPath(), r.toString());
        if (ex.getRequestURI().getPath().equals("/silent")) {
            // Closing without a status line makes the client see the connection end with no
            // response.
            ex.close();
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        int status = ex.getRequestURI().getPath().equals("/missing") ? 404
                : ex.getRequestURI().getPath().equals("/empty") ? 204
                : ex.getRequestURI().getPath().equals("/secret") && !("Basic cHJvYmU6czNjcmV0").equals(auth) ? 401 : 200;
        if (status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"t\"");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
        boolean bodiless = ex.getRequestMethod().equals("HEAD") || status == 204;
        // A length of -1 tells HttpServer that no body follows, as HEAD and 204 answers require.
        ex.sendResponseHeaders(status, bodiless ? -1 : body.length);
        if (!bodiless) ex.getResponseBody().write(body);
        ex.close();
    }

    /** Stores the configuration through ConfigurationHelper and reads the monitors back, by key. */
    private List<UrlMonitor> configure(String ucs) throws Exception {
        return inBackground(() -> {
            DaoSession session = session();
            ConfigurationHelper.updateUrlMonitors(new StringReader("<APP>" + ucs + "</APP>"), session);
            // Clearing the session drops the entities it holds, so the query builds fresh monitors
            // from the stored rows.
            session.clear();
            // The key order gives a fixed list, which the tests index by position.
            return session.getUrlMonitorDao().queryBuilder().orderAsc(UrlMonitorDao.Properties.Key).list();
        });
    }

    static String uc(String mid, String url, String attributes, String children) {
        // mid also serves as the label; the url, the attributes and any child elements all go into
        // the one Url element.
        return "<UC mid=\"" + mid + "\" ut=\"1\" l=\"" + mid + "\" pollinterval=\"1\"><Url a=\"" + url
                + "\" t=\"5\" " + attributes + ">" + children + "</Url></UC>";
    }

    private UrlMonitorData poll(UrlMonitor monitor) throws Exception {
        return inBackground(() -> new UrlMonitorPoller(monitor).call());
    }

    @Test
    public void pollsSendWhatEachMonitorSaysAndRecordTheChecks() throws Exception {
        // Monitor 1 uses keyword_case 0, so matching ignores case and the single-quoted phrase is
        // found as one keyword. ucc names text that must be absent, and world is present, so it is
        // the one failure recorded. CH splits names and values on its hd separator, giving X-A: 1
        // and X-B: 2, and AI supplies the credentials /secret expects. The &amp; and &lt; entities
        // are decoded when the XML is parsed.
        List<UrlMonitor> monitors = configure(
                uc("1", base + "/secret", "m=\"G\" md=\"true\" keyword_case=\"0\" acc='hello \"UPTIME: 42\"' ucc=\"world\""
                        + " regex=\".*uptime: \\d+ days.*\"", "<CH hd=\";\" hn=\"X-A;X-B\" hv=\"1;2\"/><AI un=\"probe\" ps=\"s3cret\"/>")
                + uc("2", base + "/cs", "m=\"G\" keyword_case=\"1\" acc=\"hello World\" ucc=\"Missing\" regex=\"uptime\"", "")
                + uc("3", base + "/head", "m=\"H\" md=\"true\"", "")
                + uc("4", base + "/form", "m=\"P\" rbc=\"F\"", "<PD>user=probe&amp;lang=e n</PD>")
                + uc("5", base + "/json", "m=\"P\" rbc=\"J\"", "<PD>{\"k\":1}</PD>")
                + uc("6", base + "/xml", "m=\"P\" rbc=\"X\"", "<PD>&lt;r/&gt;</PD>")
                + uc("7", base + "/text", "m=\"P\" rbc=\"T\"", "<PD>plain words</PD>"));

        UrlMonitorData get = poll(monitors.get(0));
        String sent = requests.get("/secret");
        assertTrue(sent, sent.startsWith("GET\n") && sent.contains("x-a: 1\n") && sent.contains("x-b: 2\n")
                && sent.contains("authorization: Basic cHJvYmU6czNjcmV0\n"));
        assertEquals(Integer.valueOf(200), get.getStatusCode());
        assertEquals(String.format("%032X", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(PAGE.getBytes(StandardCharsets.UTF_8)))), get.getContentHash());
        assertNull(get.getKeywordPresentFailed());
        assertEquals("world", get.getKeywordNotPresentFailed());
        assertNull(get.getRegexFailed());
        assertEquals("127.0.0.1", get.getIPAddress());
        // Loopback timings vary, so only the order of the phase timestamps is checked.
        assertTrue(get.getDnsEndTime() >= get.getDnsStartTime() && get.getConnectionEndTime() >= get.getConnectionStartTime()
                && get.getExecutionTime() >= get.getConnectionEndTime() && get.getContentEndTime() >= get.getContentStartTime());

        // keyword_case 1 keeps case, so hello misses the page's Hello and is recorded while World
        // is found. The bare regex uptime fails because the pattern must match the whole body,
        // unlike monitor 1's .*-wrapped pattern.
        UrlMonitorData caseSensitive = poll(monitors.get(1));
        assertEquals("hello", caseSensitive.getKeywordPresentFailed());
        assertNull(caseSensitive.getKeywordNotPresentFailed());
        assertEquals("uptime", caseSensitive.getRegexFailed());
        assertNull(caseSensitive.getContentHash());

        UrlMonitorData head = poll(monitors.get(2));
        assertTrue(requests.get("/head").startsWith("HEAD\n"));
        assertEquals(Integer.valueOf(200), head.getStatusCode());
        // md is true, but a HEAD answer has no body, so there is nothing to hash.
        assertNull(head.getContentHash());

        // The form body is URL-encoded, so the space becomes +, while the other bodies go out as
        // decoded from the XML; each carries its own content type.
        String[][] posts = {{"/form", "application/x-www-form-urlencoded; charset=UTF-8", "user=probe&lang=e+n"},
                {"/json", "application/json; charset=UTF-8", "{\"k\":1}"},
                {"/xml", "text/xml; charset=UTF-8", "<r/>"}, {"/text", "text/plain; charset=UTF-8", "plain words"}};
        for (int i = 0; i < posts.length; i++) {
            assertEquals(Integer.valueOf(200), poll(monitors.get(3 + i)).getStatusCode());
            String post = requests.get(posts[i][0]);
            assertTrue(post, post.startsWith("POST\n") && post.contains("content-type: " + posts[i][1] + "\n")
                    && post.endsWith("\n\n" + posts[i][2]));
        }
    }

    @Test
    public void pollOverHttpsRecordsTheTlsEnd() throws Exception {
        MonitoringServerProcess.start("plain");
        // The monitoring server's API answers 401 to this unauthenticated GET; what matters here
        // is that the connection end is still set over TLS.
        UrlMonitorData data = poll(configure(uc("1", Utils.getPlusUrlBaseDomain() + "/api/user_roles", "m=\"G\"", "")).get(0));
        assertEquals(Integer.valueOf(401), data.getStatusCode());
        assertNotNull(data.getConnectionEndTime());
        assertTrue(data.getConnectionEndTime() >= data.getConnectionStartTime());
    }

    @Test
    public void failuresAreRecordedByTheNamesTheUploadKnows() throws Exception {
        int closedPort;
        // The port comes from a socket that is closed at once, so a connection to it is expected
        // to be refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Names under .invalid never resolve, and the space in bad host makes the URL unparseable.
        List<UrlMonitor> monitors = configure(
                uc("1", "http://127.0.0.1:" + closedPort + "/", "m=\"G\"", "")
                + uc("2", "http://no-such-host.invalid/", "m=\"G\"", "")
                + uc("3", "http://bad host/", "m=\"G\"", "")
                + uc("4", base + "/silent", "m=\"G\"", "")
                + uc("5", base + "/missing", "m=\"G\"", "")
                + uc("6", base + "/empty", "m=\"G\"", ""));
        assertEquals("ConnectException", poll(monitors.get(0)).getError());
        assertEquals("UnknownHostException", poll(monitors.get(1)).getError());
        assertEquals("URISyntaxException", poll(monitors.get(2)).getError());
        assertEquals("NoHttpResponseException", poll(monitors.get(3)).getError());
        // A 404 is a response rather than an error: only the status is set, and both message
        // headers are recorded.
        UrlMonitorData missing = poll(monitors.get(4));
        assertNull(missing.getError());
        assertEquals(Integer.valueOf(404), missing.getStatusCode());
        assertTrue(missing.getRequestMessageHeader().startsWith("GET " + base + "/missing"));
        assertTrue(missing.getResponseMessageHeader().startsWith("HTTP/1.1 404"));
        // A response without a body, such as 204, is a success with nothing to read.
        UrlMonitorData empty = poll(monitors.get(5));
        assertNull(empty.getError());
        assertEquals(Integer.valueOf(204), empty.getStatusCode());
    }
}

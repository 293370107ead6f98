/*
 * Tests ConfigurationHelper.updateUrlMonitors, which parses an XML configuration into UrlMonitor
 * rows and their keyword, header and post-parameter rows. One test reads a two-monitor
 * configuration back through the DAOs. Another pins the attribute rules with edge values. The last
 * checks that each malformed variant throws ConfigurationParseException and leaves the stored
 * monitors unchanged. All database work runs through inBackground, off the main thread.
 */
package com.talrazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talrazo.android.agent.db.DaoSession;
import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorDao;
import com.talrazo.android.agent.db.UrlMonitorHeader;
import com.talrazo.android.agent.db.UrlMonitorKeyword;
import com.talrazo.android.agent.db.UrlMonitorPostParam;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationHelperTest extends AppTestSupport {

    /**
     * Home is a GET with keywords and two headers split on ';'. Login is a form POST whose PD body
     * splits on '&' into two parameters.
     */
    static final String TWO_MONITORS = "<APP>"
            + "<UC mid=\"m1\" ut=\"100\" l=\"Home\" pollinterval=\"5\">"
            + "<Url a=\"http://127.0.0.1/home\" t=\"30\" m=\"G\" keyword_case=\"1\" acc='Welcome \"two words\"' ucc=\"Error\">"
            + "<CH hd=\";\" hn=\"X-One;X-Two\" hv=\"1;2\"/></Url></UC>"
            + "<UC mid=\"m2\" ut=\"200\" l=\"Login\" pollinterval=\"1\">"
            + "<Url a=\"http://127.0.0.1/login\" t=\"15\" m=\"P\" rbc=\"F\">"
            + "<AI un=\"probe\" ps=\"secret\"/><PD>user=probe&amp;lang=en</PD></Url></UC>"
            + "</APP>";

    @Test
    public void configurationWithTwoMonitorsIsStoredAndReadBackThroughTheDaos() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AgentApplication);
        DaoSession session = daoSession();
        List<UrlMonitor> monitors = inBackground(() -> {
            ConfigurationHelper.updateUrlMonitors(new StringReader(TWO_MONITORS), session);
            // clear drops the session's cached entities, so the list below is read from the tables
            // and not from the objects the parse just created.
            session.clear();
            return session.getUrlMonitorDao().queryBuilder().orderAsc(UrlMonitorDao.Properties.Key).list();
        });
        assertEquals(2, monitors.size());

        UrlMonitor get = monitors.get(0);
        assertEquals("Home", get.getLabel());
        assertEquals("GET", get.getMethod());
        // Both cases in this file fit the interval times 60: pollinterval 5 gives 300, and 2 gives
        // 120 in the next test.
        assertEquals(300, get.getInterval());
        assertTrue(get.getKeywordsCaseSensitive());
        // Related lists load lazily from the database, so they too are read off the main thread.
        List<UrlMonitorKeyword> keywords = inBackground(get::getUrlMonitorKeywordList);
        // acc yields Welcome and the quoted phrase as one keyword, and ucc adds Error as a third
        // keyword with present false.
        assertEquals(3, keywords.size());
        assertEquals("two words", keywords.get(1).getValue());
        assertEquals(false, keywords.get(2).getPresent());
        List<UrlMonitorHeader> headers = inBackground(get::getUrlMonitorHeaderList);
        assertEquals("X-Two", headers.get(1).getName());
        assertEquals("2", headers.get(1).getValue());

        UrlMonitor post = monitors.get(1);
        assertEquals("POST", post.getMethod());
        // rbc="F" stores the post type as Form.
        assertEquals("Form", post.getPostType());
        assertEquals("probe", post.getUsername());
        List<UrlMonitorPostParam> params = inBackground(post::getUrlMonitorPostParamList);
        assertEquals(2, params.size());
        assertEquals("lang", params.get(1).getName());
        assertEquals("en", params.get(1).getValue());
    }

    /** Stores config through ConfigurationHelper (null: none) and reads the monitors back, by key. */
    private List<UrlMonitor> store(String config) throws Exception {
        try {
            return inBackground(() -> {
                DaoSession session = session();
                // A null config skips parsing, so store(null) only reads what is already stored.
                if (config != null) ConfigurationHelper.updateUrlMonitors(new StringReader(config), session);
                return session.getUrlMonitorDao().queryBuilder().orderAsc(UrlMonitorDao.Properties.Key).list();
            });
        } catch (ExecutionException e) {
            // Unwraps the failure, so assertThrows sees the parser's own exception type rather
            // than ExecutionException.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void attributesFollowTheirRules() throws Exception {
        // Monitor a: unknown nested elements and a PD on a GET are ignored, and an empty hd keeps
        // the header name whole. Monitor b: empty header names drop with their value, and post
        // parameters split at the last '='. Monitor c: a JSON body is kept whole. Monitor d: m="H"
        // is HEAD.
        List<UrlMonitor> monitors = store("<APP>"
                + "<UC mid=\"a\" ut=\"1\" l=\"A\" pollinterval=\"2\" discovery=\"TRUE\"><Url a=\"http://x/\" t=\"7\" m=\"G\""
                + " enabledns=\"true\" md=\"TRUE\" cc=\"yes\" ua=\"1\" regex=\"\" keyword_case=\"\">"
                + "<Other><Deep/></Other><CH hd=\"\" hn=\"X-All;\" hv=\"v\"/><PD>ignored</PD></Url></UC>"
                + "<UC mid=\"b\" ut=\"1\" l=\"B\" pollinterval=\"1\"><Url a=\"http://x/\" t=\"5\" m=\"P\" rbc=\"F\">"
                + "<CH hd=\";\" hn=\"A;;B\" hv=\"1;2;3\"/><PD>a=b=c&amp;novalue&amp;=x&amp;k=</PD></Url></UC>"
                + "<UC mid=\"c\" ut=\"1\" l=\"C\" pollinterval=\"1\"><Url a=\"http://x/\" t=\"5\" m=\"P\" rbc=\"J\">"
                + "<CH hd=\";\" hn=\"A;B\" hv=\"1\"/><PD>{\"k\":1}</PD></Url></UC>"
                + "<UC mid=\"d\" ut=\"1\" l=\"D\" pollinterval=\"1\"><Url a=\"http://x/\" t=\"5\" m=\"H\"/></UC></APP>");
        UrlMonitor a = monitors.get(0);
        assertEquals(120, a.getInterval());
        assertEquals(7, a.getTimeout());
        // TRUE and true both read as true, while cc="yes" and an empty keyword_case read as false.
        assertTrue(a.getDiscovery() && a.getAuthoritativeDns() && a.getContentModified());
        assertFalse(a.getContentChanged() || a.getKeywordsCaseSensitive());
        assertEquals(Constants.getWebViewUserAgent(), a.getUserAgent());
        // An empty regex is stored as null.
        assertNull(a.getRegex());
        assertNull(a.getPostContent());
        List<UrlMonitorHeader> whole = inBackground(a::getUrlMonitorHeaderList);
        assertEquals(1, whole.size());
        assertEquals("X-All;", whole.get(0).getName());

        List<UrlMonitorHeader> skipped = inBackground(monitors.get(1)::getUrlMonitorHeaderList);
        // hn "A;;B" with hv "1;2;3" pairs by position and drops the empty name, leaving A=1 and
        // B=3.
        assertEquals(2, skipped.size());
        assertEquals("B", skipped.get(1).getName());
        assertEquals("3", skipped.get(1).getValue());
        List<UrlMonitorPostParam> params = inBackground(monitors.get(1)::getUrlMonitorPostParamList);
        // Of a=b=c, novalue, =x and k=, only the first and the last are kept: a part without '='
        // or with an empty name is dropped.
        assertEquals(2, params.size());
        assertEquals("a=b", params.get(0).getName());
        assertEquals("c", params.get(0).getValue());
        assertEquals("", params.get(1).getValue());

        // hn lists two names but hv lists one value, so no header is stored.
        assertEquals(0, inBackground(monitors.get(2)::getUrlMonitorHeaderList).size());
        assertEquals("{\"k\":1}", monitors.get(2).getPostContent());
        assertEquals("HEAD", monitors.get(3).getMethod());
    }

    @Test
    public void aConfigurationThatDoesNotParseLeavesTheOldOne() throws Exception {
        store(TWO_MONITORS);
        String valid = "<APP><UC mid=\"n\" ut=\"1\" l=\"N\" pollinterval=\"1\"><Url a=\"http://x/\" t=\"5\" m=\"G\">"
                + "<AI un=\"u\" ps=\"p\"/><CH hd=\";\" hn=\"A\" hv=\"1\"/><Other><Deep/></Other></Url></UC></APP>";
        // Each pair is a text in valid and its replacement, giving one fault per run. The faults
        // are a missing mid, label, url, password, hd or hv, a non-numeric ut, pollinterval or t,
        // an unknown method, a POST without rbc or with an unknown rbc, a bad keyword_case, and a
        // wrong root element.
        String[][] faults = {{" mid=\"n\"", ""}, {"ut=\"1\"", "ut=\"x\""}, {" l=\"N\"", ""},
                {"pollinterval=\"1\"", "pollinterval=\"x\""}, {"t=\"5\"", "t=\"x\""}, {" a=\"http://x/\"", ""},
                {"m=\"G\"", "m=\"X\""}, {"m=\"G\"", "m=\"P\""}, {"m=\"G\"", "m=\"P\" rbc=\"Q\""},
                {"m=\"G\"", "m=\"G\" keyword_case=\"2\""}, {"m=\"G\"", "m=\"G\" keyword_case=\"yes\""},
                {" ps=\"p\"", ""}, {" hd=\";\"", ""}, {" hv=\"1\"", ""}, {"APP>", "CONFIG>"}};
        for (String[] fault : faults) {
            String bad = valid.replace(fault[0], fault[1]);
            assertThrows(bad, ConfigurationHelper.ConfigurationParseException.class, () -> store(bad));
            // After every failure the two monitors stored first must still be there.
            List<UrlMonitor> kept = store(null);
            assertEquals(bad, 2, kept.size());
            assertEquals(bad, "Home", kept.get(0).getLabel());
        }
        // The unchanged text parses and replaces them, so each failure above came from its one
        // change.
        assertEquals("N", store(valid).get(0).getLabel());
    }
}

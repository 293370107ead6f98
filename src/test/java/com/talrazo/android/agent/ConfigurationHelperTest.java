package com.talrazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;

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
            session.clear();
            return session.getUrlMonitorDao().queryBuilder().orderAsc(UrlMonitorDao.Properties.Key).list();
        });
        assertEquals(2, monitors.size());

        UrlMonitor get = monitors.get(0);
        assertEquals("Home", get.getLabel());
        assertEquals("GET", get.getMethod());
        assertEquals(300, get.getInterval());
        assertTrue(get.getKeywordsCaseSensitive());
        List<UrlMonitorKeyword> keywords = inBackground(get::getUrlMonitorKeywordList);
        assertEquals(3, keywords.size());
        assertEquals("two words", keywords.get(1).getValue());
        assertEquals(false, keywords.get(2).getPresent());
        List<UrlMonitorHeader> headers = inBackground(get::getUrlMonitorHeaderList);
        assertEquals("X-Two", headers.get(1).getName());
        assertEquals("2", headers.get(1).getValue());

        UrlMonitor post = monitors.get(1);
        assertEquals("POST", post.getMethod());
        assertEquals("Form", post.getPostType());
        assertEquals("probe", post.getUsername());
        List<UrlMonitorPostParam> params = inBackground(post::getUrlMonitorPostParamList);
        assertEquals(2, params.size());
        assertEquals("lang", params.get(1).getName());
        assertEquals("en", params.get(1).getValue());
    }
}

/*
 * Checks the attributes that UploadHelper writes into the Url element for one data row of a
 * monitor keyed m1. Error names and HTTP statuses become error codes with an availability flag,
 * and phase timestamps become timings and a throughput. written builds the XML for a single row
 * and extracts one attribute with a regular expression; it returns null when that attribute is
 * absent.
 */
package com.talrazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorData;

@RunWith(RobolectricTestRunner.class)
public class UploadHelperTest extends AppTestSupport {

    private static UrlMonitorData data(Integer status, String error) {
        UrlMonitorData data = new UrlMonitorData();
        data.setUrlMonitorKey("m1");
        // The poll starts at 1000 ms, and the timing test sets each phase relative to it.
        data.setTime(1000);
        data.setStatusCode(status);
        data.setError(error);
        return data;
    }

    /** The value of attribute name in the one Url element written for data, or null. */
    private static String written(UrlMonitorData data, String name) throws Exception {
        UrlMonitor monitor = new UrlMonitor();
        monitor.setKey("m1");
        String xml = UploadHelper.getXmlUrlMonitorResponse(monitor, Collections.singletonList(data), "loc");
        // The leading space stops a name from matching the tail of a longer attribute name.
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void errorNamesStatusesAndAvailabilityBecomeTheirCodes() throws Exception {
        // Each error name is stored with no status, and every one of them must be written as
        // unavailable. SocketTimeoutException shares ConnectException's code, and the three SSL
        // names share a single code.
        String[][] codes = {{"URISyntaxException", "5209"}, {"UnknownHostException", "5401"},
                {"NoRouteToHostException", "5318"}, {"ConnectTimeoutException", "5313"},
                {"ConnectException", "5301"}, {"SocketTimeoutException", "5301"}, {"ProtocolException", "5102"},
                {"NoHttpResponseException", "5110"}, {"EOFException", "5304"},
                {"SSLPeerUnverifiedException", "5310"}, {"SSLHandshakeException", "5310"},
                {"SSLException", "5310"}, {"IOException", "5312"}, {"IllegalStateException", "1000"}};
        for (String[] code : codes) {
            UrlMonitorData failed = data(null, code[0]);
            assertEquals(code[0], code[1], written(failed, "error_code"));
            assertEquals("0", written(failed, "availability"));
        }
        // Both non-200 statuses get code 1001, but availability tells them apart: 302 counts as
        // available and 404 does not.
        assertEquals("1001", written(data(302, null), "error_code"));
        assertEquals("1", written(data(302, null), "availability"));
        assertEquals("1001", written(data(404, null), "error_code"));
        assertEquals("0", written(data(404, null), "availability"));
        assertNull(written(data(200, null), "error_code"));
        assertEquals("1", written(data(200, null), "availability"));
    }

    @Test
    public void timingsAreMeasuredFromTheirPhasesAndTheThroughputHasAOneSecondFloor() throws Exception {
        UrlMonitorData data = data(200, null);
        data.setDnsStartTime(1000L);
        data.setDnsEndTime(1010L);
        data.setConnectionStartTime(1010L);
        data.setConnectionEndTime(1100L);
        data.setExecutionTime(1300L);
        data.setContentStartTime(1300L);
        data.setContentEndTime(1700L);
        data.setContentLength(51200L);
        // Each value is a difference between phases: response 1700 − 1000 = 700, dns 1010 − 1000 =
        // 10, connection 1100 − 1010 = 90, first byte 1300 − 1100 = 200, last byte 1700 − 1100 =
        // 600, download 1700 − 1300 = 400. tp is 51200 bytes (50 KB) over a 400 ms download raised
        // to the one-second floor, which gives 50.00.
        String[][] expected = {{"responseTime", "700"}, {"dnstime", "10"}, {"connectiontime", "90"},
                {"firstbytetime", "200"}, {"lastbytetime", "600"}, {"downloadtime", "400"}, {"tp", "50.00"}};
        for (String[] attribute : expected) assertEquals(attribute[0], attribute[1], written(data, attribute[0]));

        // A 2000 ms download is above the floor, so the same 50 KB gives 25.00.
        data.setContentEndTime(3300L);
        assertEquals("25.00", written(data, "tp"));

        // Without a content end, the response time falls back to the execution time, 1300 − 1000 =
        // 300. The last byte equals the first byte at 200, and no throughput is written.
        data.setContentEndTime(null);
        assertEquals("300", written(data, "responseTime"));
        assertEquals("200", written(data, "lastbytetime"));
        assertNull(written(data, "tp"));

        // A 500 status leaves the timings out entirely.
        data.setStatusCode(500);
        assertNull(written(data, "responseTime"));
        assertNull(written(data, "dnstime"));
    }
}

/*
 * Builds XML reports of monitor results and posts them to the upload endpoint. Each builder
 * creates an XmlSerializer writing into a StringWriter, wraps its content in an APP root element
 * and returns the text. getXmlAgentStatusResponse writes one DC element for the agent, and
 * getXmlUrlMonitorResponse writes one Url element per data item through writeUrl.
 * uploadXmlResponse sends either string with key and category headers. getAvailability and
 * getResponseTime feed the XML and are also used by the monitor fragments for display. Serialising
 * failures surface as XmlResponseException, while failures to attach the writer or parse the
 * upload URI become RuntimeException.
 */
package com.talrazo.android.agent;

import android.util.Xml;

import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorData;
import com.talrazo.android.agent.util.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Consts;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPostHC4;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntityHC4;
import org.apache.http.impl.client.BasicResponseHandlerHC4;
import org.apache.http.util.Args;
import org.apache.http.util.EntityUtilsHC4;
import org.xmlpull.v1.XmlSerializer;

final class UploadHelper {
  /**
   * Request header names that uploadXmlResponse uses to carry the API key, the agent key and the
   * agent category.
   */
  private static final String HEADER_UPLOAD_AGENTKEY = "agentUniqueID";
  private static final String HEADER_UPLOAD_APIKEY = "custID";
  private static final String HEADER_UPLOAD_CATEGORY = "category";

  /**
   * Values for the error_code attribute, chosen in writeUrl from the recorded error name or, when
   * there is no error, from the HTTP status.
   */
  private static final int HTTP_ERROR = 1001;
  private static final int DC_GENERIC_EXCEPTION = 1000;
  private static final int DC_URL_CONIFIGURATION_ERR = 5209;
  private static final int DC_CONNECT_TIMEOUT = 5313;
  private static final int DC_NOROUTE_TO_HOST = 5318;
  private static final int DC_UNKOWNHOST_ERR = 5401;
  private static final int DC_CONNECT_ERR = 5301;
  private static final int DC_PROTOCOL_ERR = 5102;
  private static final int DC_TARGET_SERVER_FAILED_TO_RESPOND = 5110;
  private static final int DC_EOF_ERR = 5304;
  private static final int DC_PEER_NOTAUTHENTICATED = 5310;
  private static final int DC_URL_NETWORK_ERR = 5312;

  /**
   * Writes a single DC element whose locid and mid are both the location id, stamped with the
   * current clock time and a fixed availability of 1.
   */
  private static void writeDC(XmlSerializer serializer, String locationId)
      throws IllegalArgumentException, IllegalStateException, IOException {
    serializer.startTag(null, "DC");
    serializer.attribute(null, "locid", locationId);
    serializer.attribute(null, "mid", locationId);

    serializer.attribute(null, "ct", String.valueOf(System.currentTimeMillis()));
    serializer.attribute(null, "availability", String.valueOf(1));
    serializer.endTag(null, "DC");
  }

  /**
   * Writes one Url element from a stored result, adding optional attributes only when their source
   * value is non-null. Durations are differences of stored timestamps. For example, a connection
   * ending at 1200 and execution ending at 1350 give firstbytetime 150.
   */
  private static void writeUrl(XmlSerializer serializer, UrlMonitorData urlMonitorData,
      String locationId, String urlMonitorId) throws IllegalArgumentException,
      IllegalStateException, IOException {
    serializer.startTag(null, "Url");
    serializer.attribute(null, "locid", locationId);
    serializer.attribute(null, "mid", urlMonitorId);

    // Each check below writes its flag as false when nothing failed, and as true with the failing
    // string when it did.
    if (urlMonitorData.getContentHash() != null) {
      serializer.attribute(null, "md5", urlMonitorData.getContentHash());
    }
    if (urlMonitorData.getKeywordPresentFailed() != null) {
      serializer.attribute(null, "acontentcheck", String.valueOf(true));
      serializer.attribute(null, "accStr", urlMonitorData.getKeywordPresentFailed());
    } else {
      serializer.attribute(null, "acontentcheck", String.valueOf(false));
    }
    if (urlMonitorData.getKeywordNotPresentFailed() != null) {
      serializer.attribute(null, "ucontentcheck", String.valueOf(true));
      serializer.attribute(null, "uccStr", urlMonitorData.getKeywordNotPresentFailed());
    } else {
      serializer.attribute(null, "ucontentcheck", String.valueOf(false));
    }

    serializer.attribute(null, "ct", String.valueOf(urlMonitorData.getTime()));
    serializer.attribute(null, "availability", String.valueOf(getAvailability(urlMonitorData)));
    if (urlMonitorData.getStatusCode() != null) {
      serializer.attribute(null, "responseCode",
        String.valueOf(urlMonitorData.getStatusCode().intValue()));
    }
    // Timing details are only reported for available monitors.
    if (getAvailability(urlMonitorData) != 0) {
      Long responseTime = getResponseTime(urlMonitorData);
      if (responseTime != null) {
        serializer.attribute(null, "responseTime", String.valueOf(responseTime));
      }
      // Each duration is written only when both of its endpoints were recorded, so a missing
      // timestamp drops that attribute rather than writing a partial value.
      if ((urlMonitorData.getDnsStartTime() != null)
          && (urlMonitorData.getDnsEndTime() != null))
        serializer.attribute(null, "dnstime", String.valueOf(urlMonitorData.getDnsEndTime()
            - urlMonitorData.getDnsStartTime()));

      if ((urlMonitorData.getConnectionStartTime() != null)
          && (urlMonitorData.getConnectionEndTime() != null)) {
        serializer.attribute(null, "connectiontime", String.valueOf(urlMonitorData
            .getConnectionEndTime() - urlMonitorData.getConnectionStartTime()));
      }
      if ((urlMonitorData.getConnectionEndTime() != null)
          && urlMonitorData.getExecutionTime() != null) {
        serializer.attribute(null, "firstbytetime", String.valueOf(urlMonitorData.getExecutionTime()
            - urlMonitorData.getConnectionEndTime()));
      }
      // Measured from the end of connecting to the end of the content, falling back to the end of
      // execution when no content end was recorded.
      if (urlMonitorData.getConnectionEndTime() != null) {
        Long lastbytetime = null;
        if (urlMonitorData.getContentEndTime() != null) {
          lastbytetime =  urlMonitorData.getContentEndTime() - urlMonitorData.getConnectionEndTime();
        } else if ((urlMonitorData.getExecutionTime() != null)) {
          lastbytetime = urlMonitorData.getExecutionTime() - urlMonitorData.getConnectionEndTime();
        }
        if (lastbytetime != null) {
          serializer.attribute(null, "lastbytetime", String.valueOf(lastbytetime));
        }
      }
      if ((urlMonitorData.getContentStartTime() != null)
          && (urlMonitorData.getContentEndTime() != null)) {
        serializer.attribute(null, "downloadtime", String.valueOf(urlMonitorData.getContentEndTime()
            - urlMonitorData.getContentStartTime()));
      }
      if (urlMonitorData.getContentLength() != null) {
        serializer.attribute(null, "contentLength",
          String.valueOf(urlMonitorData.getContentLength()));
      }
      // Throughput in KB per second, with the download time clamped to at least 1000 ms. For
      // example, 51200 bytes over 2000 ms gives 51200*1000/(2000*1024) = 25.00, and the same bytes
      // over 200 ms are treated as 1000 ms, giving 50.00.
      if (urlMonitorData.getContentLength() != null && urlMonitorData.getContentLength() > 0
          && (urlMonitorData.getContentStartTime() != null && urlMonitorData.getContentEndTime() != null)) {
        final long downloadtime = Math.max(
            urlMonitorData.getContentEndTime() - urlMonitorData.getContentStartTime(), 1000);
        serializer
            .attribute(
                null,
                "tp",
                String.format("%.2f", (double) (urlMonitorData.getContentLength() * 1000)
                    / (downloadtime * 1024)));// bytes /(s*1024) i.e. x kb/s.
      }
    }
    // The stored error is matched by exact simple class name, so a name not listed falls to
    // DC_GENERIC_EXCEPTION. SocketTimeoutException shares DC_CONNECT_ERR with ConnectException,
    // and all three SSL names share DC_PEER_NOTAUTHENTICATED.
    Integer error_code = null;
    if (urlMonitorData.getError() != null) {
      if (urlMonitorData.getError().equals(URISyntaxException.class.getSimpleName())) {
        error_code = DC_URL_CONIFIGURATION_ERR;
      } else if (urlMonitorData.getError().equals(UnknownHostException.class.getSimpleName())) {
        error_code = DC_UNKOWNHOST_ERR;
      } else if (urlMonitorData.getError().equals(NoRouteToHostException.class.getSimpleName())) {
        error_code = DC_NOROUTE_TO_HOST;
      } else if (urlMonitorData.getError().equals(ConnectTimeoutException.class.getSimpleName())) {
        error_code = DC_CONNECT_TIMEOUT;
      } else if (urlMonitorData.getError().equals(ConnectException.class.getSimpleName())) {
        error_code = DC_CONNECT_ERR;
      } else if (urlMonitorData.getError().equals(SocketTimeoutException.class.getSimpleName())) {
        error_code = DC_CONNECT_ERR;
      } else if (urlMonitorData.getError().equals(ProtocolException.class.getSimpleName())) {
        error_code = DC_PROTOCOL_ERR;
      } else if (urlMonitorData.getError().equals(NoHttpResponseException.class.getSimpleName())) {
        error_code = DC_TARGET_SERVER_FAILED_TO_RESPOND;
      } else if (urlMonitorData.getError().equals(EOFException.class.getSimpleName())) {
        error_code = DC_EOF_ERR;
      } else if (urlMonitorData.getError().equals(SSLPeerUnverifiedException.class.getSimpleName())) {
        error_code = DC_PEER_NOTAUTHENTICATED;
      } else if (urlMonitorData.getError().equals(SSLHandshakeException.class.getSimpleName())) {
        error_code = DC_PEER_NOTAUTHENTICATED;
      } else if (urlMonitorData.getError().equals(SSLException.class.getSimpleName())) {
        error_code = DC_PEER_NOTAUTHENTICATED;
      } else if (urlMonitorData.getError().equals(IOException.class.getSimpleName())) {
        error_code = DC_URL_NETWORK_ERR;
      } else {
        error_code = DC_GENERIC_EXCEPTION;
      }
    } else if (urlMonitorData.getStatusCode() >= 300) {
      error_code = HTTP_ERROR;
    }
    if (error_code != null) {
      serializer.attribute(null, "error_code", String.valueOf(error_code));
    }
    if (urlMonitorData.getRegexFailed() != null) {
      serializer.attribute(null, "regex_check", String.valueOf(true));
      serializer.attribute(null, "regex", urlMonitorData.getRegexFailed());
    } else {
      serializer.attribute(null, "regex_check", String.valueOf(false));
    }
    if (urlMonitorData.getIPAddress() != null) {
      serializer.attribute(null, "resolvedip", urlMonitorData.getIPAddress());
    }
    // Written only when true; non-discovery results carry no discovery attribute at all.
    if (urlMonitorData.getDiscovery()) {
      serializer.attribute(null, "discovery", String.valueOf(true));
    }
    // Utils.CRLF is used as a regular expression by replaceAll, and each match becomes a literal
    // "<br />" so the headers fit in a single attribute value.
    if (urlMonitorData.getResponseMessageHeader() != null) {
      serializer.attribute(null, "responseHeaders", urlMonitorData.getResponseMessageHeader()
        .replaceAll(Utils.CRLF, "<br />"));
    }
    if (urlMonitorData.getRequestMessageHeader() != null) {
      serializer.attribute(null, "requestHeaders", urlMonitorData.getRequestMessageHeader()
        .replaceAll(Utils.CRLF, "<br />"));
    }
    serializer.endTag(null, "Url");
  }

  /**
   * @return 0 if {@link UrlMonitorData#getError()} is not 'null' or
   *         {@link UrlMonitorData#getStatusCode()} is 400 or above, 1 otherwise.
   */
  static int getAvailability(UrlMonitorData urlMonitorData) {
    Args.notNull(urlMonitorData, "urlMonitorData");
    return ((urlMonitorData.getError() == null) && (urlMonitorData
        .getStatusCode() < 400)) ? 1
      : 0;
  }

  /**
   * @return 'null' if {@link UrlMonitorData#getExecutionTime()} is 'null', otherwise
   *         {@link UrlMonitorData#getContentEndTime()} (or the execution time if that is 'null')
   *         minus {@link UrlMonitorData#getTime()}.
   */
  static Long getResponseTime(UrlMonitorData urlMonitorData) {
    Args.notNull(urlMonitorData, "urlMonitorData");
    return (urlMonitorData.getExecutionTime() == null) ? null
      : urlMonitorData.getContentEndTime() != null ? urlMonitorData.getContentEndTime()
        - urlMonitorData.getTime() : urlMonitorData.getExecutionTime() - urlMonitorData.getTime();
  }

  /**
   * Checked wrapper for serialiser failures raised while building the upload XML.
   */
  static final class XmlResponseException extends Exception {
    XmlResponseException(String name) {
      super(name);
    }

    XmlResponseException(Throwable cause) {
      super(cause);
    }

    XmlResponseException(String description, Throwable throwable) {
      super(description, throwable);
    }
  }

  /**
   * Returns a whole XML document holding only the agent's DC element for the given location.
   */
  static String getXmlAgentStatusResponse(String locationId) throws XmlResponseException {
    StringWriter writer = new StringWriter();
    XmlSerializer serializer = Xml.newSerializer();
    try {
      serializer.setOutput(writer);
    } catch (Exception exc) {
      // A failure to attach the writer is unchecked, unlike failures during serialising, which
      // callers must handle as XmlResponseException.
      throw new RuntimeException("Error setting XmlSerializer output to StringWriter.", exc);
    }
    try {
      serializer.startDocument("utf-8", null);

      serializer.startTag(null, "APP");
      writeDC(serializer, locationId);
      serializer.endTag(null, "APP");

      serializer.endDocument();
    } catch (IllegalArgumentException | IllegalStateException | IOException exc) {
      throw new XmlResponseException("Error serialising XML.", exc);
    }
    return writer.toString();
  }

  /**
   * Returns one document with a Url element per data item, all tagged with this monitor's key as
   * mid. An empty list yields an APP element with no children.
   */
  static String getXmlUrlMonitorResponse(UrlMonitor urlMonitor,
      List<UrlMonitorData> urlMonitorDatas, String locationId) throws XmlResponseException {
    StringWriter writer = new StringWriter();
    XmlSerializer serializer = Xml.newSerializer();
    try {
      serializer.setOutput(writer);
    } catch (Exception exc) {
      throw new RuntimeException("Error setting XmlSerializer output to StringWriter.", exc);
    }
    try {
      serializer.startDocument("utf-8", null);
      serializer.startTag(null, "APP");
      // Holds the list's monitor while iterating, so other code that locks the same list cannot
      // change it mid-loop.
      synchronized (urlMonitorDatas) {
        for (UrlMonitorData urlMonitorData : urlMonitorDatas) {
          writeUrl(serializer, urlMonitorData, locationId, urlMonitor.getKey());
        }
      }
      serializer.endTag(null, "APP");
      serializer.endDocument();
    } catch (IllegalArgumentException | IllegalStateException | IOException exc) {
      throw new XmlResponseException("Error serialising XML.", exc);
    }
    return writer.toString();
  }

  /**
   * Posts the XML as a UTF-8 text/xml body to the base domain plus the collector path.
   */
  static void uploadXmlResponse(String responseData, String apiKey, String agentKey)
      throws ClientProtocolException, IOException {
    HttpPostHC4 request;
    try {
      final String URI_UPLOAD_XML_RESPONSE = Utils.getPlusUrlBaseDomain() + Constants.FILECOLLECTOR_URI;
      request = new HttpPostHC4(new URI(URI_UPLOAD_XML_RESPONSE));
    } catch (URISyntaxException exc) {
      throw new RuntimeException("Error parsing URI_UPLOAD.", exc);
    }
    request.setHeader(HEADER_UPLOAD_APIKEY, apiKey);
    request.setHeader(HEADER_UPLOAD_AGENTKEY, agentKey);
    request.setHeader(HEADER_UPLOAD_CATEGORY, String.valueOf(Constants.AGENT_CATEGORY));
    request.setEntity(new StringEntityHC4(responseData, ContentType.create(
        ContentType.TEXT_XML.getMimeType(), Consts.UTF_8)));
    CloseableHttpResponse response = null;
    try {
      response = HttpHelper.HTTP_CLIENT.execute(request);
      // The response handler throws a ClientProtocolException subclass for any status of 300 or
      // more, so that status reaches the caller as an exception. The returned body is discarded.
      new BasicResponseHandlerHC4().handleResponse(response);
    } finally {
      // Runs on success and on failure: consuming the entity and closing the response releases the
      // connection, and errors while closing are ignored so they cannot hide the original outcome.
      if (response != null) {
        EntityUtilsHC4.consumeQuietly(response.getEntity());
        try {
          response.close();
        } catch (IOException exc) {}
      }
    }
  }

  // This is a utility class and should thus not be instantiated.
  private UploadHelper() {}
}

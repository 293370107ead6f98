/*
 * Runs one HTTP check described by a UrlMonitor and returns the measurements as a UrlMonitorData.
 * All pollers share one static HTTP client whose connections are never reused, so each request
 * opens its own socket and the timed connection classes record DNS, connect and TLS timings for
 * it. call() builds the request from the monitor's method, POST body, headers and credentials,
 * then executes it. For non-discovery, non-HEAD checks it reads the body and, on a status below
 * 300, computes an MD5 hash and runs the keyword and regex checks. Failures become an error name
 * instead of a thrown exception, and on error or a status of 300 and above the raw request and
 * response headers are saved.
 */
package com.talrazo.android.agent;

import android.net.SSLCertificateSocketFactory;

import com.eaio.stringsearch.BNDM;
import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorData;
import com.talrazo.android.agent.db.UrlMonitorHeader;
import com.talrazo.android.agent.db.UrlMonitorKeyword;
import com.talrazo.android.agent.db.UrlMonitorPostParam;
import com.talrazo.android.agent.httpclient.ConnectionMetrics;
import com.talrazo.android.agent.httpclient.TimedHttpClientContext;
import com.talrazo.android.agent.httpclient.TimedPlainConnectionSocketFactory;
import com.talrazo.android.agent.httpclient.TimedPoolingHttpClientConnectionManager;
import com.talrazo.android.agent.httpclient.TimedSSLConnectionSocketFactory;
import com.talrazo.android.agent.util.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntityHC4;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGetHC4;
import org.apache.http.client.methods.HttpHeadHC4;
import org.apache.http.client.methods.HttpPostHC4;
import org.apache.http.client.methods.HttpRequestBaseHC4;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntityHC4;
import org.apache.http.impl.NoConnectionReuseStrategyHC4;
import org.apache.http.impl.client.BasicCredentialsProviderHC4;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.Args;
import org.apache.http.util.EntityUtilsHC4;

final class UrlMonitorPoller implements Callable<UrlMonitorData> {
  public static final String POST_TYPE_FORM = "Form";
  public static final String POST_TYPE_JSON = "JSON";
  public static final String POST_TYPE_TEXT = "Text";
  public static final String POST_TYPE_XML = "XML";

  /**
   * Redirect limit shared by every request through DEFAULT_REQUEST_CONFIG; per-monitor settings
   * copy that config and only add a connect timeout.
   */
  private static final int MAX_REDIRECTS = 10;
  /**
   * Used twice: as the read timeout of every request, and as the TLS handshake timeout passed to
   * SSLCertificateSocketFactory, both as 30 × 1000 = 30000 ms.
   */
  private static final int SOCKET_TIMEOUT_SECONDS = 30;
  private static final RequestConfig DEFAULT_REQUEST_CONFIG;
  private static final CloseableHttpClient HTTP_CLIENT;
  private static final String TAG = "UrlMonitorPoller";

  static {
    // The HTTPS factory gets a 30000 ms handshake timeout and a null session cache from
    // SSLCertificateSocketFactory.getDefault.
    TimedPoolingHttpClientConnectionManager connManager = new TimedPoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                                                                                                         .register("http", TimedPlainConnectionSocketFactory.getSocketFactory())
                                                                                                         .register("https", new TimedSSLConnectionSocketFactory(SSLCertificateSocketFactory.getDefault(SOCKET_TIMEOUT_SECONDS * 1000, null), TimedSSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER))
                                                                                                         .build());

    // Unlimited pool sizes keep concurrent pollers from waiting on each other for a pooled
    // connection.
    connManager.setDefaultMaxPerRoute(Integer.MAX_VALUE);
    connManager.setMaxTotal(Integer.MAX_VALUE);

    DEFAULT_REQUEST_CONFIG = RequestConfig.custom()
                                 .setMaxRedirects(MAX_REDIRECTS)
                                 .setSocketTimeout(SOCKET_TIMEOUT_SECONDS * 1000)
                                 .build();
    // The no-reuse strategy gives each execute a fresh connection; call() depends on that to find
    // connection metrics after every request.
    HTTP_CLIENT = HttpClients.custom()
                      .setConnectionManager(connManager)
                      .setConnectionReuseStrategy(NoConnectionReuseStrategyHC4.INSTANCE)
                      .setDefaultRequestConfig(DEFAULT_REQUEST_CONFIG)
                      .setUserAgent(Constants.getWebViewUserAgent())
                      .build();
  }

  private final UrlMonitor urlMonitor;

  /**
   * Args.notNull throws IllegalArgumentException for a null monitor, so call() can use urlMonitor
   * without checks.
   */
  UrlMonitorPoller(UrlMonitor urlMonitor) {
    this.urlMonitor = Args.notNull(urlMonitor, "urlMonitor");
  }

  @Override
  public UrlMonitorData call() {
    // The result is filled in step by step; any field not reached before a failure stays unset,
    // with setError naming the failure.
    UrlMonitorData urlMonitorData = new UrlMonitorData();
    urlMonitorData.setUrlMonitorKey(urlMonitor.getKey());
    urlMonitorData.setDiscovery(urlMonitor.getDiscovery());
    urlMonitorData.setLastData(false);

    HttpRequestBaseHC4 request = null;
    CloseableHttpResponse response = null;
    TimedHttpClientContext httpClientContext = null;
    ConnectionMetrics connectionMetrics = null;
    try {
      String urlString = urlMonitor.getUrl();

      URI uri = new URI(urlString);
      httpClientContext = TimedHttpClientContext.create();
      // Only the connect timeout is per monitor, given in seconds: a timeout of 10 gives 10000 ms,
      // while the 30000 ms socket timeout stays.
      httpClientContext.setRequestConfig(RequestConfig.copy(DEFAULT_REQUEST_CONFIG)
                                             .setConnectTimeout(urlMonitor.getTimeout() * 1000)
                                             .build());

      switch (urlMonitor.getMethod()) {
        case "GET":
          request = new HttpGetHC4(uri);
          break;
        case "POST":
            HttpPostHC4 httpPost = new HttpPostHC4(uri);
            request = httpPost;
            String postType = urlMonitor.getPostType();
            String postContent = urlMonitor.getPostContent();
            // AssertionFailedError is an Error, not an Exception, so a null post type or an
            // unknown method or post type escapes every catch below and is thrown out of call()
            // after the finally block runs.
            Assert.assertNotNull("PostType is null.", postType);
            HttpEntity entity;
            switch (postType) {
              case POST_TYPE_TEXT:
                // Text, JSON and XML bodies are sent as UTF-8 with the matching MIME type; with
                // null content the POST goes out with no entity at all.
                if(postContent != null) {
                  entity = new StringEntityHC4(postContent, ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Consts.UTF_8));
                } else {
                  entity = null;
                }
                break;
              case POST_TYPE_JSON:
                if(postContent != null) {
                  entity = new StringEntityHC4(postContent, ContentType.create(ContentType.APPLICATION_JSON.getMimeType(), Consts.UTF_8));
                } else {
                  entity = null;
                }
                break;
              case POST_TYPE_XML:
                if(postContent != null) {
                  entity = new StringEntityHC4(postContent, ContentType.create(ContentType.TEXT_XML.getMimeType(), Consts.UTF_8));
                } else {
                  entity = null;
                }
                break;
              case POST_TYPE_FORM:
                List<UrlMonitorPostParam> urlMonitorPostParamList = urlMonitor.getUrlMonitorPostParamList();
                // The list is locked on itself while it is copied, so code that changes it under
                // the same lock cannot alter it mid-iteration; the same pattern guards the header
                // and keyword lists.
                synchronized(urlMonitorPostParamList) {
                  List<NameValuePair> params = new ArrayList<>(urlMonitorPostParamList.size());
                  for (UrlMonitorPostParam urlMonitorPostParam : urlMonitorPostParamList) {
                    params.add(new BasicNameValuePair(urlMonitorPostParam.getName(), urlMonitorPostParam.getValue()));
                  }
                  entity = new UrlEncodedFormEntityHC4(params, Consts.UTF_8);
                }
                break;
              default:
                throw new AssertionFailedError("Unhandled POST type: " + postType);
            }
          httpPost.setEntity(entity);
          break;
        case "HEAD":
          request = new HttpHeadHC4(uri);
          break;
        default:
          throw new AssertionFailedError("Unhandled HTTP method: " + urlMonitor.getMethod());
      }

      // setHeader replaces any earlier header of the same name, so with duplicate names the last
      // entry wins, and a monitor user agent set below overrides a User-Agent entry in this list.
      List<UrlMonitorHeader> urlMonitorHeaderList = urlMonitor.getUrlMonitorHeaderList();
      synchronized(urlMonitorHeaderList) {
        for (UrlMonitorHeader urlMonitorHeader : urlMonitorHeaderList) {
          request.setHeader(urlMonitorHeader.getName(), urlMonitorHeader.getValue());
        }
      }
      if(urlMonitor.getUserAgent() != null) {
        request.setHeader("User-Agent", urlMonitor.getUserAgent());
      }

      // Credentials are used only when both username and password are present; uri.getPort() is -1
      // for a URL without an explicit port, which AuthScope treats as any port.
      if((urlMonitor.getUsername() != null) && (urlMonitor.getPassword() != null)) {
        BasicCredentialsProviderHC4 credentialsProvider = new BasicCredentialsProviderHC4();
        AuthScope anyAuth = new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
        AuthScope ntlmAuth = new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM, "ntlm");
        credentialsProvider.setCredentials(anyAuth, new UsernamePasswordCredentials(urlMonitor.getUsername(), urlMonitor.getPassword()));
        // The NTLM scope gets NTCredentials built from the joined "username:password" string,
        // while every other scheme uses plain username/password credentials.
        credentialsProvider.setCredentials(ntlmAuth, new NTCredentials(urlMonitor.getUsername() + ':' + urlMonitor.getPassword()));
        httpClientContext.setCredentialsProvider(credentialsProvider);
      }

      // Time is taken just before execute and ExecutionTime once the response headers have
      // arrived, so their difference covers connecting, sending and waiting for the status line.
      urlMonitorData.setTime(System.currentTimeMillis());

      response = HTTP_CLIENT.execute(request, httpClientContext);
      urlMonitorData.setExecutionTime(System.currentTimeMillis());
      int responseStatusCode = response.getStatusLine().getStatusCode();
      urlMonitorData.setStatusCode(responseStatusCode);
      // Content length comes first from the header; a non-numeric value leaves it unset so the
      // body size can fill it in below.
      Header contentLengthHeader = response.getFirstHeader("Content-Length");
      if(contentLengthHeader != null) {
        try {
          urlMonitorData.setContentLength(Long.parseLong(contentLengthHeader.getValue()));
        } catch (NumberFormatException e) {
          // Ignore exception, Content-Length header is not necessarily numeric
        }
      }

      // HEAD and discovery checks never read the body, so for them content length can only come
      // from the header and no hash or keyword results are produced.
      if(!request.getMethod().equals("HEAD") && !urlMonitor.getDiscovery()) {
        HttpEntity httpEntity = response.getEntity();
        urlMonitorData.setContentStartTime(System.currentTimeMillis());
        // A response without a body, such as 204 or 304, has no entity and reads as empty.
        byte[] bytes = httpEntity != null ? EntityUtilsHC4.toByteArray(httpEntity) : new byte[0];
        urlMonitorData.setContentEndTime(System.currentTimeMillis());
        // Example: with no Content-Length header and a 950-byte body, the length becomes 950.
        if(urlMonitorData.getContentLength() == null) {
          urlMonitorData.setContentLength((long) bytes.length);
        }
        // Only 1xx and 2xx responses get hashed and searched; redirect and error bodies are read
        // for timing and length only.
        if(responseStatusCode < 300) {
          if(urlMonitor.getContentModified()) {
            // The body's MD5 digest is stored as a hex string from Utils.bytesToHex.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digestedBytes = messageDigest.digest(bytes);
            urlMonitorData.setContentHash(Utils.bytesToHex(digestedBytes));
          }
          // This overwrites a header-derived length with the real byte count: a header of 1000
          // with a 950-byte body gives 950.
          if(urlMonitor.getContentChanged()) {
            urlMonitorData.setContentLength((long) bytes.length);
          }


          List<UrlMonitorKeyword> urlMonitorKeywordList = urlMonitor.getUrlMonitorKeywordList();
          String regex = urlMonitor.getRegex();
          synchronized(urlMonitorKeywordList) {
            // Decoding the body is skipped entirely when there are no keywords and no regex.
            if((urlMonitorKeywordList.size() > 0) || (regex != null)) {
              try {
                ContentType contentType = ContentType.get(httpEntity);
                Charset charset = null;
                if(contentType != null) {
                  charset = contentType.getCharset();
                }
                if(charset == null) {
                  // Without a charset in the Content-Type, the body is decoded with the
                  // DEFAULT_TEXT charset, ISO-8859-1.
                  charset = ContentType.DEFAULT_TEXT.getCharset();
                }
                String bodyString = new String(bytes, charset);

                if(urlMonitorKeywordList.size() > 0) {
                  // Utils.BNDM or Utils.BNDMCI is chosen by the monitor's case-sensitivity flag;
                  // searchString gives a negative index when the keyword is absent.
                  BNDM bndm = urlMonitor.getKeywordsCaseSensitive() ? Utils.BNDM : Utils.BNDMCI;
                  for (UrlMonitorKeyword urlMonitorKeyword : urlMonitorKeywordList) {
                    boolean present = urlMonitorKeyword.getPresent();
                    // Only the first failing keyword of each kind is recorded; once a present or
                    // not-present failure is stored, later keywords of that kind are skipped.
                    // Example: required keywords A and B both missing gives KeywordPresentFailed =
                    // A.
                    if((present && (urlMonitorData.getKeywordPresentFailed() != null)) || (!present && (urlMonitorData.getKeywordNotPresentFailed() != null))) {
                      continue;
                    }

                    String keyword = urlMonitorKeyword.getValue();
                    int index = bndm.searchString(bodyString, keyword);
                    if(present) {
                      if(index < 0) {
                        urlMonitorData.setKeywordPresentFailed(keyword);
                      }
                    } else {
                      if(index >= 0) {
                        urlMonitorData.setKeywordNotPresentFailed(keyword);
                      }
                    }
                  }
                }

                if(regex != null) {
                  try {
                    // matches() needs the whole body to match, and DOTALL lets '.' cross line
                    // breaks. Example: "ok" fails against the body "status ok", while ".*ok.*"
                    // passes.
                    Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
                    Matcher m = pattern.matcher(bodyString);
                    boolean matches = m.matches();
                    if(!matches) {
                      urlMonitorData.setRegexFailed(regex);
                    }
                  } catch (PatternSyntaxException e) {
                    // Ignore. If pattern is invalid, ignore silently.
                  }
                }
              } catch (UnsupportedCharsetException e) {
                // Ignore. If there's an issue getting content type or charset, ignore silently.
              }
            }
          }
        }
      }

      // An empty list here is turned into a RuntimeException, which the catch-all below records as
      // the error name "RuntimeException".
      List<ConnectionMetrics> connectionMetricsList = httpClientContext.getConnectionMetrics();
      if((connectionMetricsList == null) || (connectionMetricsList.size() == 0)) {
        throw new RuntimeException("connectionMetrics is null or empty. Ensure old connections are not reused.");
      }

      // Timings are taken from the first connection
      connectionMetrics = connectionMetricsList.get(0);

      urlMonitorData.setDnsStartTime(connectionMetrics.dnsStartTime);
      urlMonitorData.setDnsEndTime(connectionMetrics.dnsEndTime);
      urlMonitorData.setIPAddress(connectionMetrics.ipAddress);
      urlMonitorData.setConnectionStartTime(connectionMetrics.socketStartTime);

      // When no SSL end time was recorded, the connection is taken to end when the socket
      // connected.
      Long end = connectionMetrics.sslEndTime;
      if (end == null) {
        end = connectionMetrics.socketEndTime;
      }

      urlMonitorData.setConnectionEndTime(end);
    } catch (URISyntaxException e) {
      urlMonitorData.setError(URISyntaxException.class.getSimpleName());
    } catch (UnknownHostException e) {
      urlMonitorData.setError(UnknownHostException.class.getSimpleName());
    } catch (NoRouteToHostException e) {
      urlMonitorData.setError(NoRouteToHostException.class.getSimpleName());
    } catch (ConnectTimeoutException e) {
      urlMonitorData.setError(ConnectTimeoutException.class.getSimpleName());
    } catch (ConnectException e) {
      urlMonitorData.setError(ConnectException.class.getSimpleName());
    } catch (SocketTimeoutException e) {
      urlMonitorData.setError(SocketTimeoutException.class.getSimpleName());
    } catch (ProtocolException e) {
      urlMonitorData.setError(ProtocolException.class.getSimpleName());
    } catch (NoHttpResponseException e) {
      urlMonitorData.setError(NoHttpResponseException.class.getSimpleName());
    } catch (EOFException e) {
      urlMonitorData.setError(EOFException.class.getSimpleName());
    } catch (SSLPeerUnverifiedException e) {
      urlMonitorData.setError(SSLPeerUnverifiedException.class.getSimpleName());
    } catch (SSLHandshakeException e) {
      urlMonitorData.setError(SSLHandshakeException.class.getSimpleName());
    } catch (SSLException e) {
      urlMonitorData.setError(SSLException.class.getSimpleName());
    } catch (IOException e) {
      urlMonitorData.setError(IOException.class.getSimpleName());
    } catch (Exception e) { // Catch-all, including the no-such-algorithm exception from MessageDigest.getInstance()
      urlMonitorData.setError(e.getClass().getSimpleName());
    } finally {
      if(response != null) {
        // The unread entity is consumed before closing, which also covers the HEAD, discovery and
        // failed-check paths.
        EntityUtilsHC4.consumeQuietly(response.getEntity()); // Resources must be disposed of
        try {
          response.close(); // close connection
        } catch (IOException e) {
          // Ignore.
        }
      }
      // Header text is kept only on failure: when an error was recorded or the status is 300 or
      // above.
      if((urlMonitorData.getError() != null) || ((urlMonitorData.getStatusCode() != null) && (urlMonitorData.getStatusCode() >= 300))) {
        if(request != null) {
          // The request's toString gives its request line, followed by each header set on the
          // request object, joined with Utils.CRLF.
          StringBuilder requestHeader = new StringBuilder(request.toString());
          for (Header header : request.getAllHeaders()) {
            requestHeader.append(Utils.CRLF);
            requestHeader.append(header.toString());
          }
          urlMonitorData.setRequestMessageHeader(requestHeader.toString());
        }
        if(response != null) {
          // The status line and headers are still available after the response has been closed, so
          // they can be formatted here.
          StringBuilder responseHeader = new StringBuilder(response.getStatusLine().toString());
          for (Header header : response.getAllHeaders()) {
            responseHeader.append(Utils.CRLF);
            responseHeader.append(header.toString());
          }
          urlMonitorData.setResponseMessageHeader(responseHeader.toString());
        }
      }
    }
    // Always returns the data object; only the AssertionFailedError cases leave call() by
    // throwing.
    return urlMonitorData;
  }
}

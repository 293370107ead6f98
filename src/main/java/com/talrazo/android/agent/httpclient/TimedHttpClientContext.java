package com.talrazo.android.agent.httpclient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

/**
 * HttpClientContext that collects a ConnectionMetrics for each connection opened while executing
 * a request with it, in opening order. Redirects that open new connections add further entries.
 */
public class TimedHttpClientContext extends HttpClientContext {
  /** Attribute holding the List of ConnectionMetrics. */
  public static final String CONNECTION_METRICS = "talrazo.connection-metrics";

  public static TimedHttpClientContext create() {
    return new TimedHttpClientContext();
  }

  public TimedHttpClientContext() {
    super();
  }

  /**
   * The metrics of the connections opened so far, or null when none was opened.
   */
  @SuppressWarnings("unchecked")
  public List<ConnectionMetrics> getConnectionMetrics() {
    return getAttribute(CONNECTION_METRICS, List.class);
  }

  /**
   * Appends a new entry for a connection about to be opened within context.
   */
  @SuppressWarnings("unchecked")
  static ConnectionMetrics addConnectionMetrics(HttpContext context) {
    List<ConnectionMetrics> list = (List<ConnectionMetrics>) context.getAttribute(CONNECTION_METRICS);
    if (list == null) {
      list = new ArrayList<>();
      context.setAttribute(CONNECTION_METRICS, list);
    }
    ConnectionMetrics connectionMetrics = new ConnectionMetrics();
    list.add(connectionMetrics);
    return connectionMetrics;
  }

  /**
   * The entry of the connection being opened within context, that is the last one added.
   */
  @SuppressWarnings("unchecked")
  static ConnectionMetrics currentConnectionMetrics(HttpContext context) {
    List<ConnectionMetrics> list = (List<ConnectionMetrics>) context.getAttribute(CONNECTION_METRICS);
    return list.get(list.size() - 1);
  }
}

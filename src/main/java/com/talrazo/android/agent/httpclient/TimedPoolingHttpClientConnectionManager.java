package com.talrazo.android.agent.httpclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpClientConnection;
import org.apache.http.config.Registry;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.protocol.HttpContext;

/**
 * PoolingHttpClientConnectionManager that adds a ConnectionMetrics to the context for each
 * connection it opens, and times the DNS lookup into it. The socket factories, which get the
 * context, fill in the rest.
 */
public class TimedPoolingHttpClientConnectionManager extends PoolingHttpClientConnectionManager {
  /**
   * DnsResolver gets no context, so the entry of the connection being opened is passed to it
   * through this. The lookup runs on the thread that calls connect.
   */
  private static final ThreadLocal<ConnectionMetrics> CONNECTING = new ThreadLocal<>();

  public TimedPoolingHttpClientConnectionManager(
      Registry<ConnectionSocketFactory> socketFactoryRegistry) {
    super(socketFactoryRegistry, new TimedDnsResolver());
  }

  @Override
  public void connect(HttpClientConnection managedConn, HttpRoute route, int connectTimeout,
      HttpContext context) throws IOException {
    CONNECTING.set(TimedHttpClientContext.addConnectionMetrics(context));
    try {
      super.connect(managedConn, route, connectTimeout, context);
    } finally {
      CONNECTING.remove();
    }
  }

  private static final class TimedDnsResolver implements DnsResolver {
    @Override
    public InetAddress[] resolve(String host) throws UnknownHostException {
      ConnectionMetrics connectionMetrics = CONNECTING.get();
      connectionMetrics.dnsStartTime = System.currentTimeMillis();
      InetAddress[] addresses = SystemDefaultDnsResolver.INSTANCE.resolve(host);
      connectionMetrics.dnsEndTime = System.currentTimeMillis();
      connectionMetrics.ipAddress = addresses[0].getHostAddress();
      return addresses;
    }
  }
}

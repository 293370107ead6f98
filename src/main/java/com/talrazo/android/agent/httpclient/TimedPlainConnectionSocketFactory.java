/*
 * Times the TCP connect of plain http connections by writing socketStartTime and socketEndTime
 * into the last ConnectionMetrics in the request's context. It has to run inside
 * TimedPoolingHttpClientConnectionManager.connect, which adds that entry before the connect
 * starts.
 */
package com.talrazo.android.agent.httpclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * PlainConnectionSocketFactory that records the start and end of the socket connect in the
 * context's current ConnectionMetrics.
 */
public class TimedPlainConnectionSocketFactory extends PlainConnectionSocketFactory {
  public static final TimedPlainConnectionSocketFactory INSTANCE =
      new TimedPlainConnectionSocketFactory();

  public static TimedPlainConnectionSocketFactory getSocketFactory() {
    return INSTANCE;
  }

  public TimedPlainConnectionSocketFactory() {
    super();
  }

  @Override
  public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
      InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
      throws IOException {
    // Fetched once before connecting, so the start and the end land in the same entry. With
    // several addresses, each attempt overwrites the times of the one before.
    ConnectionMetrics connectionMetrics = TimedHttpClientContext.currentConnectionMetrics(context);
    connectionMetrics.socketStartTime = System.currentTimeMillis();
    Socket connected =
        super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
    // Not reached when the connect throws, so a failed connect leaves socketEndTime null.
    connectionMetrics.socketEndTime = System.currentTimeMillis();
    return connected;
  }
}

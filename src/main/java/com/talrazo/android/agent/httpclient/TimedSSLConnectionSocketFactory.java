package com.talrazo.android.agent.httpclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.protocol.HttpContext;

/**
 * SSLConnectionSocketFactory that records the socket connect and the end of the TLS handshake in
 * the context's current ConnectionMetrics. The superclass connects a plain socket and then calls
 * createLayeredSocket, so the socket end is taken when that call starts and the handshake end when
 * it returns.
 */
public class TimedSSLConnectionSocketFactory extends SSLConnectionSocketFactory {

  public TimedSSLConnectionSocketFactory(SSLSocketFactory socketFactory,
      X509HostnameVerifier hostnameVerifier) {
    super(socketFactory, hostnameVerifier);
  }

  @Override
  public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
      InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
      throws IOException {
    TimedHttpClientContext.currentConnectionMetrics(context).socketStartTime =
        System.currentTimeMillis();
    return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
  }

  @Override
  public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
      throws IOException {
    ConnectionMetrics connectionMetrics = TimedHttpClientContext.currentConnectionMetrics(context);
    connectionMetrics.socketEndTime = System.currentTimeMillis();
    Socket layered = super.createLayeredSocket(socket, target, port, context);
    connectionMetrics.sslEndTime = System.currentTimeMillis();
    return layered;
  }
}

package com.talrazo.android.agent.httpclient;

/**
 * Timings of one connection, as System.currentTimeMillis() values. A field stays null when its
 * step did not happen, e.g. sslEndTime on a plain http connection.
 */
public final class ConnectionMetrics {
  /** Around the DNS lookup of the connected host. */
  public Long dnsStartTime;
  public Long dnsEndTime;
  /** The first address the lookup returned. */
  public String ipAddress;
  /** Around the TCP connect. With several addresses, these belong to the last attempt. */
  public Long socketStartTime;
  public Long socketEndTime;
  /** When the TLS handshake and hostname check finished. */
  public Long sslEndTime;

  ConnectionMetrics() {
  }
}

/*
 * Builds one shared Apache HTTP client when the class loads, which callers such as IntroActivity's
 * background tasks use for their requests. Each request gets a 10 s connect timeout and a 30 s
 * socket timeout, with no practical cap on connections per route or in total. TLS goes through the
 * platform SSL socket factory with a 30 s handshake timeout and browser-compatible host name
 * checks. Cookie handling is off, so cookies from one response are not replayed later.
 */
package com.talrazo.android.agent;

import android.net.SSLCertificateSocketFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

final class HttpHelper {
    static final CloseableHttpClient HTTP_CLIENT;

    private static final int CONNECT_TIMEOUT_SECONDS = 10;
    private static final int SOCKET_TIMEOUT_SECONDS = 30;

    static {
        //create http client
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_SECONDS * 1000)
                .setSocketTimeout(SOCKET_TIMEOUT_SECONDS * 1000)
                .build();
        HttpClientBuilder clientBuilder = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setMaxConnPerRoute(Integer.MAX_VALUE)
                .setMaxConnTotal(Integer.MAX_VALUE)
                .setUserAgent(Constants.getWebViewUserAgent())
                .setSSLSocketFactory(new SSLConnectionSocketFactory(SSLCertificateSocketFactory.getDefault(30000 /* timeout */, null), SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER));

        clientBuilder.disableCookieManagement();
        HTTP_CLIENT = clientBuilder.build();
    }

    private HttpHelper() {
    }
}

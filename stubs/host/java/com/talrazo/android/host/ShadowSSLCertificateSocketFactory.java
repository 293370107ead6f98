/*
 * Host part of running the app under Robolectric, not app code: Robolectric's
 * SSLCertificateSocketFactory fails on its first TLS connection (it expects the platform's
 * Conscrypt sockets), so the app's factory hands on to the JVM's own TLS here.
 */
package com.talrazo.android.host;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    @Implementation
    protected static SocketFactory getDefault(int handshakeTimeoutMillis, SSLSessionCache cache) {
        return SSLSocketFactory.getDefault();
    }
}

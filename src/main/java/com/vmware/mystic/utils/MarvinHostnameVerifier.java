/*
 * Implements the JSSE hostname check so that any connection it is installed on goes ahead whatever
 * name the peer's certificate carries.
 */
package com.vmware.mystic.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts any host name, as the naive trust manager of {@link MarvinSSLUtil#createNaiveSocketFactory}
 * accepts any certificate: the VC host is reached by its IP address before its CA is trusted.
 */
public class MarvinHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}

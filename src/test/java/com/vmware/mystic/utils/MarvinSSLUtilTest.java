/*
 * Checks MarvinSSLUtil against fixed data: the thumbprints it derives from two sample CA
 * certificates and one CRL must equal openssl's SHA-1 fingerprints, and fetching a server's chain
 * must return the certificate that a VcHost server presents. ImportCertMainTest reuses these
 * constants as the expected file names.
 */
package com.vmware.mystic.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsServer;

import stubs.VcHost;

class MarvinSSLUtilTest {

    // SHA-1 fingerprints of the sample files, as given by openssl x509/crl -fingerprint -sha1
    static final String CA_A = "1E:97:21:DB:05:CA:59:D7:C7:97:CD:E8:B3:0C:E6:17:A9:A1:F0:B4";
    static final String CA_B = "AD:6C:7F:78:D8:84:62:99:43:66:6B:33:0B:4E:74:1C:50:AB:BA:BD";
    static final String CRL_A = "73:83:5A:15:72:93:95:6A:0C:4F:52:B6:14:3E:56:FB:4D:86:8F:41";

    @Test
    void thumbprintsMatchOpenssl() throws Exception {
        try (InputStream a = new FileInputStream("stubs/certs/b928562e.0");
                InputStream b = new FileInputStream("stubs/certs/ccc89fa9.0");
                InputStream crl = new FileInputStream("stubs/certs/b928562e.r0")) {
            // The expected form, as in the constants, is twenty uppercase hex byte pairs joined by
            // colons.
            assertEquals(CA_A, MarvinSSLUtil.generateCertificateThumbprint(MarvinSSLUtil.readCertificate(a)));
            assertEquals(CA_B, MarvinSSLUtil.generateCertificateThumbprint(MarvinSSLUtil.readCertificate(b)));
            assertEquals(CRL_A, MarvinSSLUtil.generateCrlThumbprint(MarvinSSLUtil.readCRL(crl)));
        }
    }

    @Test
    void retrievesTheRemoteServersCertificate() throws Exception {
        HttpsServer server = VcHost.start(0, new File("stubs/certs"));
        try {
            // chain[0] is the first certificate the server sent, compared with the keystore entry
            // under alias vc-host, from the keystore the server's key manager loads.
            X509Certificate[] chain = MarvinSSLUtil.retrieveRemoteCertificates("localhost", server.getAddress().getPort());
            assertEquals(VcHost.keyStore().getCertificate("vc-host"), chain[0]);
        } finally {
            server.stop(0);
        }
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // connection is refused and must surface as IOException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertThrows(IOException.class, () -> MarvinSSLUtil.retrieveRemoteCertificates("localhost", closedPort));
    }
}

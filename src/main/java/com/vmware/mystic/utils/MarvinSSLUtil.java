/*
 * Static helpers used by the certificate import: they build an SSL socket factory, read a server's
 * peer chain, parse X.509 certificates and CRLs from streams, and name them by digest. Both
 * thumbprint methods hash the DER encoding with SHA-1 and pass the 20-byte digest to toHex. The
 * result is a 59-character, colon-separated, upper-case string that the importer uses as a file
 * name.
 */
package com.vmware.mystic.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Hex;

public class MarvinSSLUtil {

    public static SSLSocketFactory createNaiveSocketFactory() throws NoSuchAlgorithmException,
            KeyManagementException {
        TrustManager naiveTrustManager = new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }
            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        };
        // Null key managers mean no client certificate is offered, and a null SecureRandom selects
        // the default source.
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[] { naiveTrustManager }, null);
        return sslContext.getSocketFactory();
    }

    /**
     * Retrieve the certificate chain from a remote SSL/TLS server.
     *
     */
    public static X509Certificate[] retrieveRemoteCertificates(String host, int port)
            throws CertificateException, NoSuchAlgorithmException, KeyManagementException, IOException {
        // Accepts any certificate so that the peer chain can be read.
        SSLSocketFactory factory = createNaiveSocketFactory();
        SSLSocket socket = null;
        try {
            // createSocket connects immediately, and the explicit handshake makes the peer
            // certificates available before getSession is read.
            socket = (SSLSocket) factory.createSocket(host, port);
            socket.startHandshake();
            SSLSession session = socket.getSession();
            Certificate[] serverCertificates = session.getPeerCertificates();
            // Copies element by element because the session returns Certificate[]; each cast
            // assumes an X.509 certificate, and the peer's own certificate comes first.
            X509Certificate[] result = new X509Certificate[serverCertificates.length];
            for (int i = 0; i < result.length; ++i) {
                result[i] = (X509Certificate) serverCertificates[i];
            }
            return result;
        } finally {
            // Closes the socket whether the handshake succeeded or threw.
            if (socket != null) {
                socket.close();
            }
        }
    }
    
    /**
     * Read a X.509 certificate from a stream.
     *
     */
    public static X509Certificate readCertificate(InputStream inputStream) throws IOException,
            CertificateException {
        // A new factory is obtained on each call, so no parser state is shared between calls.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certificateFactory.generateCertificate(inputStream);
    }

    /**
     * Read a X.509 CRL from a stream.
     *
     */
    public static X509CRL readCRL(InputStream inputStream) throws IOException, CRLException,
            CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // The cast holds because an X.509 factory produces X509CRL objects.
        return (X509CRL) certificateFactory.generateCRL(inputStream);
    }

    /**
     * Computes the certificate thumbprint as a hex string with a ":" separator between each octet.
     */
    public static String generateCertificateThumbprint(X509Certificate x509Certificate)
            throws CertificateException {
        MessageDigest digester;
        try {
            // A failed digest lookup is rethrown as CertificateException, so callers handle one
            // checked type.
            digester = MessageDigest.getInstance("SHA-1");
        } catch (Exception e) {
            throw new CertificateException("Cannot obtain SHA-1 digest.", e);
        }
        byte[] encodedCertificate = x509Certificate.getEncoded();
        // compute the SHA-1 digest of the encoded certificate:
        byte[] digest = digester.digest(encodedCertificate);
        // A SHA-1 digest is always 20 bytes, so the thumbprint has 40 hex digits and 19 colons.
        return toHex(digest);
    }

    public static String generateCrlThumbprint(X509CRL crl)
            throws CertificateException, CRLException {
        MessageDigest digester;
        try {
            // Same lookup and wrapping as the certificate thumbprint, so both names use the same
            // format.
            digester = MessageDigest.getInstance("SHA-1");
        } catch (Exception e) {
            throw new CertificateException("Cannot obtain SHA-1 digest.", e);
        }
        // getEncoded may throw CRLException, which is why that exception is declared alongside
        // CertificateException.
        byte[] encodedCrl = crl.getEncoded();
        // compute the SHA-1 digest of the encoded CRL:
        byte[] digest = digester.digest(encodedCrl);
        return toHex(digest);
    }

    /**
     * Converts a byte array into an upper-case hex string, separating each byte with a colon.
     */
    private static String toHex(byte[] digest) {
        char[] hex = Hex.encodeHex(digest);
        // The capacity is two characters per byte plus one colon between bytes: for 20 bytes, 40 +
        // 20 - 1 = 59.
        StringBuffer result = new StringBuffer(hex.length + hex.length / 2 - 1);
        // The first pair is written without a colon; reading hex[0] needs at least one byte, which
        // SHA-1 always supplies.
        result.append(Character.toUpperCase(hex[0]));
        result.append(Character.toUpperCase(hex[1]));
        // Each later pair gets a leading colon, so bytes 0x0a 0xff become 0A:FF.
        for (int i = 2; i < hex.length; i += 2) {
            result.append(':');
            result.append(Character.toUpperCase(hex[i]));
            result.append(Character.toUpperCase(hex[i + 1]));
        }
        return result.toString();
    }

}

/*
 * Downloads a zip archive of certificates and CRLs over HTTPS from the host named on the command
 * line, and writes each one as a DER file into a local directory. main picks the directory (the
 * second argument or the default path), and setAllowedCerts creates it, checks it and stores it in
 * allowedCertsDir. Only after that can downloadFromCloudVM run, because both persist methods
 * resolve their files against that field. Certificates go directly into the directory and CRLs
 * into its crl subfolder, each named by the SHA-1 thumbprint of its encoded bytes, so importing
 * the same item again replaces its file.
 */
package com.vmware.mystic.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.FileUtils;

public class ImportCertMain {

    private static final String allowedCertsDirPathString = "/var/lib/vmware-marvin/trust";
    private static final String CRL_FOLDER_NAME = "crl";
    private static final String CA_CERT_LOCATION = "https://%s/certs/download";
    /**
     * Stays null until setAllowedCerts succeeds; it must be set before either persist method is
     * called.
     */
    private File allowedCertsDir = null;

    public static void main(String[] args) {
        // With no host argument, the program prints usage and exits with status 1 before any
        // directory is created.
        if(args.length == 0) {
            System.out.println("please input VC host ip");
            System.exit(1);
        }
        ImportCertMain importCertMain = new ImportCertMain();
        String hostVC = args[0];

        String certStoragePath = null;
        if(args.length >1) {
            certStoragePath = args[1];
        }
        if(certStoragePath != null) {
            importCertMain.setAllowedCerts(certStoragePath);
            System.out.println("set certificate path: " + certStoragePath);
        } else {
            importCertMain.setAllowedCerts(allowedCertsDirPathString);
            System.out.println("set certificate path: " + allowedCertsDirPathString);
        }
        // A failure while downloading or persisting is only printed, so the process still ends
        // normally.
        try {
            importCertMain.downloadFromCloudVM(hostVC);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the whole archive into lists before writing anything, so a parse error in any entry
     * aborts the import with nothing written. Once the stream is closed, every certificate is
     * persisted, then every CRL.
     */
    public void downloadFromCloudVM(String vcIP) throws Exception {
        SSLSocketFactory sslSocketFactory = MarvinSSLUtil.createNaiveSocketFactory();
        // This sets the process-wide default verifier for all later HttpsURLConnection instances,
        // not just this one.
        HttpsURLConnection.setDefaultHostnameVerifier(new MarvinHostnameVerifier());
        HttpsURLConnection httpsURLConnection =
                (HttpsURLConnection) new URL(String.format(CA_CERT_LOCATION, vcIP)).openConnection();
        httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
        InputStream inputStream = httpsURLConnection.getInputStream();
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry entry;
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        List<X509CRL> crls = new ArrayList<X509CRL>();
        try {
            while((entry = zipInputStream.getNextEntry()) != null) {
                // Entries are classified by name: any name containing .r, such as a.r0, is read as
                // a CRL, and a name ending in .0, such as a.0, is read as a certificate. Other
                // entries are skipped, and a name matching both tests is read as a CRL because
                // that test comes first.
                if(entry.getName().contains(".r")) {
                    // The parser reads from the zip stream, which is positioned at the current
                    // entry's data.
                    crls.add(MarvinSSLUtil.readCRL(zipInputStream));
                } else if (entry.getName().endsWith(".0")) {
                    certificates.add(MarvinSSLUtil.readCertificate(zipInputStream));
                }
            }
        } finally {
            // Runs even when parsing threw, so the stream is closed and the connection released in
            // every case.
            zipInputStream.close();
            httpsURLConnection.disconnect();
        }
        System.out.println("downloading VC certificates:" + certificates.size());
        System.out.println("downloading VC crls:" + crls.size());

        for(X509Certificate certificate: certificates) {
            persistPermanentAuthorityCertificate(certificate);
        }

        for(X509CRL crl: crls) {
            persistCrlDuringConfig(crl);
        }
    }


    /**
     * Creates the directory tree if it is absent, then rejects any path that is not a readable
     * directory. On rejection, the previous allowedCertsDir stays in place, since the field is
     * assigned only after the check.
     */
    public void setAllowedCerts(String allowedCertsDirString) {
        File allowedCertsDir = new File(allowedCertsDirString);
        allowedCertsDir.mkdirs();
        if (!allowedCertsDir.isDirectory() || !allowedCertsDir.canRead()) {
            throw new IllegalArgumentException("Not a readable directory: " + allowedCertsDirString);
        }
        this.allowedCertsDir = allowedCertsDir;
    }

    /**
     * A X.509 certificate is persisted on the local file system, under the allowed certs directory.
     * The file name is the certificate thumbprint as defined by {@link MarvinSSLUtil#generateCertificateThumbprint}.
     */
    public void persistPermanentAuthorityCertificate(X509Certificate certificate) throws IOException, CertificateException {
        String thumbprint = MarvinSSLUtil.generateCertificateThumbprint(certificate);
        // overwrite an existing file, if any.
        File certFile = new File(allowedCertsDir, thumbprint);
        // Writes the DER bytes from getEncoded, not PEM text; FileUtils also creates any missing
        // parent directories.
        FileUtils.writeByteArrayToFile(certFile, certificate.getEncoded());

        System.out.println("persist certificate: " + thumbprint + " to " + certFile.getCanonicalPath() + " done.");

    }

    /**
     * Persist CRL to disk.
     * @param x509CRL
     * @throws java.io.IOException
     * @throws java.security.cert.CertificateException
     */
    public void persistCrlDuringConfig(X509CRL x509CRL) throws IOException, CertificateException {
        // Every failure, including the null case, I/O and encoding errors, leaves this method as
        // an IllegalStateException.
        try {
            if(x509CRL == null) {
                String errMsg = "Unable to persist CRL";
                System.out.println(errMsg);
                // The enclosing catch rethrows this wrapped in a second IllegalStateException with
                // the same message.
                throw new IllegalStateException(errMsg);
            } else {
                String thumbprint = MarvinSSLUtil.generateCrlThumbprint(x509CRL);
                File crlFolder = new File(allowedCertsDir, CRL_FOLDER_NAME);
                // mkdir creates only the last level, which relies on allowedCertsDir already
                // existing, as setAllowedCerts ensured.
                if (!crlFolder.exists()) {
                    crlFolder.mkdir();
                }
                File crlFile = new File(crlFolder, thumbprint);
                FileUtils.writeByteArrayToFile(crlFile, x509CRL.getEncoded());

                // Logs the folder path, whereas the certificate method logs the full file path.
                System.out.println("persist crl: " + thumbprint + " to " + crlFolder.getCanonicalPath() + " done.");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to persist CRL", e);
        }
    }
}

/*
 * Runs ImportCertMain against a VcHost HTTPS server that serves the files of stubs/certs as a zip,
 * then checks what lands in the trust directory. The JUnit temporary directory is the trust
 * directory and is new for each test, so every file found there after the download was written by
 * that download. The other two tests cover argument guards: a plain file is refused as trust
 * directory, and persisting a null CRL throws.
 */
package com.vmware.mystic.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

import stubs.VcHost;

class ImportCertMainTest {

    @TempDir
    Path trust;

    @Test
    void importsEachCertificateAndCrlByThumbprint() throws Exception {
        ImportCertMain importCertMain = new ImportCertMain();
        importCertMain.setAllowedCerts(trust.toString());
        // Port 0 lets the system choose a free port, which is read back from the server address to
        // build the host:port argument.
        HttpsServer server = VcHost.start(0, new File("stubs/certs"));
        try {
            importCertMain.downloadFromCloudVM("localhost:" + server.getAddress().getPort());
        } finally {
            // Stopping in finally keeps a failed download from leaving the server bound and
            // running.
            server.stop(0);
        }
        try (Stream<Path> files = Files.walk(trust)) {
            Set<String> written = files.filter(Files::isRegularFile)
                    .map(path -> trust.relativize(path).toString()).collect(Collectors.toSet());
            // Exact set equality: both certificates sit at the top level, named by their SHA-1
            // thumbprints, the CRL sits under crl/, and nothing else was written.
            assertEquals(Set.of(MarvinSSLUtilTest.CA_A, MarvinSSLUtilTest.CA_B, "crl/" + MarvinSSLUtilTest.CRL_A), written);
        }
        try (InputStream a = new FileInputStream("stubs/certs/b928562e.0");
                InputStream crl = new FileInputStream("stubs/certs/b928562e.r0")) {
            // Parsing the source file and comparing its DER encoding with the written bytes shows
            // that the stored file holds exactly that encoding.
            assertArrayEquals(MarvinSSLUtil.readCertificate(a).getEncoded(),
                    Files.readAllBytes(trust.resolve(MarvinSSLUtilTest.CA_A)));
            assertArrayEquals(MarvinSSLUtil.readCRL(crl).getEncoded(),
                    Files.readAllBytes(trust.resolve("crl").resolve(MarvinSSLUtilTest.CRL_A)));
        }
    }

    @Test
    void refusesAPlainFileAsTrustDirectory() throws Exception {
        // The path exists and is readable but is not a directory, so a check for existence alone
        // would not reject it.
        File plainFile = Files.createFile(trust.resolve("plain")).toFile();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new ImportCertMain().setAllowedCerts(plainFile.getPath()));
        assertTrue(e.getMessage().startsWith("Not a readable directory"));
    }

    @Test
    void refusesToPersistAMissingCrl() {
        // A null CRL must be refused with IllegalStateException, not with any other exception.
        assertThrows(IllegalStateException.class, () -> new ImportCertMain().persistCrlDuringConfig(null));
    }
}

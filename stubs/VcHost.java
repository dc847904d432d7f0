// Stand-in for the VC host, which can't be had here: an HTTPS server that answers
// GET /certs/download with a zip of every file in a folder, built at each request.
// Its TLS key and certificate (CN=localhost) are in stubs/vc-host.p12.
// Start from the project root: java stubs/VcHost.java <port> <folder>
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class VcHost {

    private static final String KEYSTORE = "stubs/vc-host.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("VC host stand-in on port " + server.getAddress().getPort());
    }

    public static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    public static HttpsServer start(int port, File folder) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore(), PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/certs/download", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())
                    || !"/certs/download".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody();
                    ZipOutputStream zip = new ZipOutputStream(body)) {
                for (File file : folder.listFiles()) {
                    if (file.isFile()) {
                        zip.putNextEntry(new ZipEntry(file.getName()));
                        zip.write(Files.readAllBytes(file.toPath()));
                        zip.closeEntry();
                    }
                }
            }
        });
        server.start();
        return server;
    }
}

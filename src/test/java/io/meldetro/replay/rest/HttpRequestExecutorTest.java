package io.meldetro.replay.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpRequestExecutorTest {

    @Test
    void patchReachesTheServerWithItsBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The echoed reply is "METHOD body", for example "PATCH {}".
            byte[] reply = (exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            // The length is known up front, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            // The server was bound to port 0, so the port the system assigned is read back here.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items/7";
            assertEquals("PATCH {}", HttpRequestBuilder.create(url).method("PATCH").body("{}")
                    .execute(new HttpRequestExecutor()).body());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void httpsServerWithAnUntrustedCertificateIsRefused(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("server.p12");
        // Uses the keytool of the running JDK to make an EC key pair in a PKCS12 store. Its CN is
        // localhost, the host the request uses.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-alias", "server", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret")
                .inheritIO().start();
        // Exit code 0 is required before the store file is read.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only the key managers are set; null trust managers and null randomness take the
        // defaults. The server presents this certificate, which no client trust store holds.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // -1 declares that the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "https://localhost:" + server.getAddress().getPort() + "/items/7";
            // The executor must refuse the handshake and not accept the unknown certificate.
            assertThrows(SSLHandshakeException.class,
                    () -> HttpRequestBuilder.create(url).execute(new HttpRequestExecutor()));
        } finally {
            server.stop(0);
        }
    }
}

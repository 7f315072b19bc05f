/*
 * Runs a Jetty server with a plain and a TLS connector on loopback ports picked at start. It
 * serves a folder through a ResourceHandler placed after a handler that logs Range headers and
 * answers /echo. Every request reaches Echo first, and only /echo is marked handled there, so
 * other paths fall through to the file handler. The certificate is made with keytool when no trust
 * store exists yet. It is trusted by setting the trust store system properties, so HTTPS clients
 * started afterwards in this process accept it.
 */
package com.prinetix.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Test helper: serves a folder over HTTP and HTTPS (with range support) on free loopback ports, records Range headers and answers
 * /echo with the request's method, X-Peer header and body. The HTTPS certificate is made with keytool and
 * trusted through javax.net.ssl.trustStore.
 */
final class TestServer implements AutoCloseable {

    /**
     * Password shared by the key store and the trust store.
     */
    private static final String PASSWORD = "changeit";

    final Path root;
    // The Range headers of the requests served, in order
    final List<String> ranges = new CopyOnWriteArrayList<>();
    private final Server server = new Server();
    private final ServerConnector http;
    private final ServerConnector https;

    TestServer(Path root) throws Exception {
        this.root = root;
        // Made before the connectors, because the TLS factory needs its path.
        Path keystore = keystore();
        http = new ServerConnector(server);
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keystore.toString());
        ssl.setKeyStorePassword(PASSWORD);
        https = new ServerConnector(server, ssl);
        for (ServerConnector connector : new ServerConnector[]{http, https}) {
            connector.setHost("127.0.0.1");
            // Port 0 lets the OS pick a free port, which httpUrl and httpsUrl read back after
            // start.
            connector.setPort(0);
            server.addConnector(connector);
        }
        ResourceHandler files = new ResourceHandler();
        files.setResourceBase(root.toString());
        files.setDirectoriesListed(true);
        // Echo comes first, so it sees every request before the file handler.
        server.setHandler(new HandlerList(new Echo(ranges), files));
        server.start();
    }

    // A key store for localhost and 127.0.0.1, and a trust store holding its certificate
    private static synchronized Path keystore() throws Exception {
        // Kept in the working directory so later runs reuse them. The method is synchronized, so
        // two constructions in one process cannot generate the files at the same time.
        Path keystore = Path.of(System.getProperty("user.dir"), "test-tls.p12");
        Path truststore = Path.of(System.getProperty("user.dir"), "test-trust.p12");
        // Only a missing trust store triggers generation. The old key store is deleted first
        // because keytool refuses an alias that already exists.
        if (!Files.exists(truststore)) {
            Files.deleteIfExists(keystore);
            // SAN entries cover both localhost and the loopback IP, so hostname checks pass for
            // the IP-based URLs.
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            // Loading with null creates an empty store.
            trust.load(null, null);
            trust.setCertificateEntry("test", keys.getCertificate("test"));
            try (OutputStream out = Files.newOutputStream(truststore)) {
                trust.store(out, PASSWORD.toCharArray());
            }
        }
        // Set on every call, even when the files already exist, so this process trusts the
        // certificate however the files were made.
        System.setProperty("javax.net.ssl.trustStore", truststore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        return keystore;
    }

    String httpUrl() {
        return "http://127.0.0.1:" + http.getLocalPort() + "/";
    }

    String httpsUrl() {
        return "https://127.0.0.1:" + https.getLocalPort() + "/";
    }

    // Writes a served file and its .sha1 file
    byte[] serve(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // The content is deterministic: i*31 plus i/7, cut to a byte. For i = 7 that is 217 +
            // 1 = 218, stored as -38.
            bytes[i] = (byte) (i * 31 + i / 7);
        }
        Files.write(root.resolve(name), bytes);
        // sha1sum format: hex digest, two spaces, name and newline, the same text the tests
        // compare against.
        Files.writeString(root.resolve(name + ".sha1"), DigestUtils.sha1Hex(bytes) + "  " + name + "\n");
        return bytes;
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    private static final class Echo extends AbstractHandler {
        private final List<String> ranges;

        Echo(List<String> ranges) {
            this.ranges = ranges;
        }

        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                throws IOException {
            // Recorded before the target check, so ranges on file requests are logged too.
            if (request.getHeader("Range") != null) {
                ranges.add(request.getHeader("Range"));
            }
            if (target.startsWith("/echo")) {
                // The body is read as UTF-8, so non-ASCII text echoes back unchanged.
                String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                response.setStatus(200);
                response.setCharacterEncoding("UTF-8");
                // A missing X-Peer header prints as null.
                response.getWriter().print(request.getMethod() + " " + request.getHeader("X-Peer") + " " + body);
                // Marking the request handled stops the file handler from answering it as well.
                baseRequest.setHandled(true);
            }
        }
    }
}

/*
 * Exercises HttpConnFactory with every HttpConnType against the shared TestServer. It covers
 * resuming from a partial file, sending request headers, a length beyond 2 GiB, TLS on Conscrypt
 * through Jetty, and failures from a missing file or a refused connection. A resume starts from a
 * file with a .- prefix in the target folder. The Range headers the server records, and the file
 * length kept in the HttpConfig singleton, show which offset was requested. HttpParams is
 * process-wide, so the header test resets it when it ends.
 */
package com.prinetix.common.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpConnFactoryTest extends ServedTest {

    /**
     * Length of the partial file written before each resume. With the 80 000-byte file, 55 000
     * bytes remain to fetch.
     */
    private static final int PARTIAL = 25_000;

    @TempDir
    Path dir;

    private static byte[] bytes;

    @BeforeAll
    static void serveFiles() throws Exception {
        // Writes 80 000 bytes, plus a .sha1 file, into the served root.
        bytes = server.serve("layer.tar", 80_000);
    }

    private static byte[] read(HttpConnFactory factory) throws Exception {
        try (BufferedInputStream in = factory.getBufferedInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    void streamResumesFromThePartialFileByJavaAndJetty() throws Exception {
        for (HttpConnType type : HttpConnType.values()) {
            for (String url : new String[]{server.httpUrl(), server.httpsUrl()}) {
                // One folder per type and scheme. The first five characters are http: for a plain
                // URL and https for a TLS one, so folder names never collide.
                Path folder = Files.createDirectories(dir.resolve(type + "-" + url.substring(0, 5)));
                Files.write(folder.resolve(".-layer.tar"), Arrays.copyOf(bytes, PARTIAL));
                // Cleared so that index 0 below is the Range header of this request.
                server.ranges.clear();

                HttpConnFactory factory = new HttpConnFactory(url + "layer.tar").setDirectory(folder.toString())
                        .setHttpConnType(type).connect();
                // Only the bytes after the 25 000-byte prefix are streamed, 55 000 of the 80 000.
                assertArrayEquals(Arrays.copyOfRange(bytes, PARTIAL, bytes.length), read(factory), type + " " + url);
                // The Java type reports the remaining 55 000 bytes, while Jetty reports the full
                // 80 000.
                assertEquals(type == HttpConnType.JAVA ? bytes.length - PARTIAL : bytes.length, factory.getContentLength());
                assertEquals("bytes=" + PARTIAL + "-", server.ranges.get(0));
                // The resume offset is kept in the HttpConfig singleton.
                assertEquals(PARTIAL, HttpConfig.getInstance().getFileLength());
                factory.disconnect();

                // setZeroFileLength ignores the partial file, so the whole body is streamed and
                // the stored length is 0.
                HttpConnFactory whole = new HttpConnFactory(url + "layer.tar").setDirectory(folder.toString())
                        .setHttpConnType(type).setZeroFileLength().connect();
                assertArrayEquals(bytes, read(whole));
                assertEquals(0, HttpConfig.getInstance().getFileLength());
                whole.disconnect();
            }
        }
    }

    @Test
    void requestHeadersAreSentByJavaAndJetty() throws Exception {
        for (HttpConnType type : HttpConnType.values()) {
            HttpConnFactory factory = new HttpConnFactory(server.httpUrl() + "echo").setDirectory(dir.toString())
                    .setHttpParams(Map.of("X-Peer", "gamma")).setHttpConnType(type).connect();
            // The echo handler replies with the method, the X-Peer value and the body. A GET has
            // no body, so the reply ends in a space.
            assertEquals("GET gamma ", new String(read(factory), StandardCharsets.UTF_8), type.toString());
            factory.disconnect();
        }
        // HttpParams is a singleton, and clearing it keeps the header out of later requests.
        HttpParams.getInstance().setParams(Map.of());
    }

    @Test
    void javaLengthOfAFileOver2GiB() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(root.resolve("big.img").toFile(), "rw")) {
            // 3 GiB plus 4096 bytes is past the int range, so the content length must be read as a
            // long.
            big.setLength(3221229568L);
        }
        HttpConnFactory factory = new HttpConnFactory(server.httpUrl() + "big.img").setDirectory(dir.toString()).connect();
        assertEquals(3221229568L, factory.getContentLength());
        factory.disconnect();
    }

    @Test
    void jettyTlsRunsOnConscrypt() throws Exception {
        SslContextFactory sslContextFactory = JettyUtil.sslContextFactory();
        HttpClient httpClient = new HttpClient(sslContextFactory);
        httpClient.start();
        try {
            // The SSL context from JettyUtil must come from Conscrypt, and an HTTPS GET with it
            // must succeed against the test certificate.
            assertEquals("Conscrypt", sslContextFactory.getSslContext().getProvider().getName());
            assertEquals(200, httpClient.GET(server.httpsUrl() + "layer.tar.sha1").getStatus());
        } finally {
            httpClient.stop();
        }
    }

    @Test
    void missingFileGivesNoStream() throws Exception {
        for (HttpConnType type : HttpConnType.values()) {
            // Cleared for each type, so the 404 checked below comes from this request.
            HttpStatus.clearHttpStatus();
            HttpConnFactory factory = new HttpConnFactory(server.httpUrl() + "missing.tar").setDirectory(dir.toString())
                    .setHttpConnType(type).connect();
            // A 404 yields a null stream, not an exception.
            assertNull(factory.getBufferedInputStream());
            assertEquals(404, HttpStatus.getHttpStatusCode(), type.toString());
            factory.disconnect();
        }
        // When JavaHttpUtil is used directly, it records the status on its own instance.
        JavaHttpUtil java = new JavaHttpUtil();
        java.getInputStream(server.httpUrl() + "missing.tar");
        assertEquals(404, java.getHttpStatusCode());

        // The connection to port 1 is refused. The stream must be null, and the thread must not be
        // left interrupted; Thread.interrupted also clears the flag.
        HttpConnFactory refused = new HttpConnFactory("http://127.0.0.1:1/layer.tar").setDirectory(dir.toString())
                .setHttpConnType(HttpConnType.JETTY).connect();
        assertNull(refused.getBufferedInputStream());
        assertFalse(Thread.interrupted());
        refused.disconnect();

        HttpClient httpClient = new HttpClient();
        // For a refused connection, getContentLength returns 0, here with a client that was never
        // started.
        assertEquals(0, JettyUtil.getContentLength(httpClient, "http://127.0.0.1:1/layer.tar"));
        httpClient.stop();
        assertFalse(Thread.interrupted());
    }
}

/*
 * Covers the static Http helpers against the shared TestServer over HTTP and HTTPS. It checks
 * pulls to disk and into memory, text content, REST calls with headers and a UTF-8 body, quick
 * pings, certificate checks and the update-site lookup. Failures are checked through the codes and
 * descriptions kept by the process-wide HttpStatus, which ServedTest clears before each test.
 * HttpParams headers and system properties set here are reset before the test ends.
 */
package com.prinetix.common.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinetix.common.Utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpTest extends ServedTest {

    /**
     * A loopback port where the tests expect every connection to be refused.
     */
    private static final String UNREACHABLE = "http://127.0.0.1:1/";

    @TempDir
    Path dir;

    private static byte[] bytes;

    @BeforeAll
    static void serveFiles() throws Exception {
        bytes = server.serve("image.tar", 70_000);
        // Creates an install folder under the served root, so the update-site lookup finds its
        // install path.
        Files.createDirectories(root.resolve("install"));
    }

    @Test
    void filesAndContentAreFetchedOverHttpAndHttps() throws Exception {
        for (String url : new String[]{server.httpUrl(), server.httpsUrl()}) {
            Path pulled = dir.resolve("pulled.tar");
            assertTrue(Http.pull(url + "image.tar", pulled.toString()));
            assertArrayEquals(bytes, Files.readAllBytes(pulled));

            Path nativePulled = dir.resolve("native.tar");
            assertTrue(Http.pullByNative(url + "image.tar", nativePulled.toString()));
            assertArrayEquals(bytes, Files.readAllBytes(nativePulled));

            // With no target path, pullByNative keeps the body in memory. The .sha1 file holds the
            // hex digest, two spaces, the name and a newline.
            PullByResult asString = Http.pullByNative(url + "image.tar.sha1");
            assertTrue(asString.getResult());
            assertEquals(DigestUtils.sha1Hex(bytes) + "  image.tar\n", asString.getDataAsString());
            // getFileContent must return the same text.
            assertEquals(asString.getDataAsString(), Http.getFileContent(url + "image.tar.sha1"));

            // HttpParams headers are sent by pullByNative, so the echoed GET, alpha and an empty
            // body land in the file.
            HttpParams.getInstance().setParams(Map.of("X-Peer", "alpha"));
            Path echoed = dir.resolve("echo.txt");
            assertTrue(Http.pullByNative(url + "echo", echoed.toString()));
            // Reset before the assertion, so a failure cannot leave the header set for later
            // tests.
            HttpParams.getInstance().setParams(Map.of());
            assertEquals("GET alpha ", Files.readString(echoed));
        }
        // The same fetch over HTTPS, with a null path and false, must still return the text and
        // leave HttpStatus at OK.
        PullByResult plain = Http.pullByNative(server.httpsUrl() + "image.tar.sha1", null, false);
        assertTrue(plain.getResult());
        assertEquals(DigestUtils.sha1Hex(bytes) + "  image.tar\n", plain.getDataAsString());
        assertTrue(HttpStatus.isHttpOk());
    }

    @Test
    void unreachableUrlRecordsItsFailure() {
        assertFalse(Http.pull(UNREACHABLE + "image.tar", dir.resolve("x").toString()));
        assertFalse(Http.pullByNative(UNREACHABLE + "image.tar", dir.resolve("x").toString()));
        // The last failed pull leaves code 369300, and the description carries the
        // refused-connection message.
        assertEquals(369300, HttpStatus.getHttpStatusCode());
        assertTrue(HttpStatus.getHttpStatusDesc().contains("Connection refused"), HttpStatus.getHttpStatusDesc());
        // getFileContent returns an empty string instead of throwing.
        assertEquals("", Http.getFileContent(UNREACHABLE + "image.tar.sha1"));
        // An ftp URL is not fetched.
        assertFalse(Http.pullByNative("ftp://127.0.0.1/x").getResult());
    }

    @Test
    void restCallsCarryHeadersAndBody() throws Exception {
        for (String url : new String[]{server.httpUrl(), server.httpsUrl()}) {
            // A timeout of 0 makes restCall use its default, which the result reports as
            // getRestCallTimeout.
            HttpResult get = Http.restCall(0, url + "echo", Map.of("X-Peer", "alpha"));
            assertEquals(200, get.getHttpStatusCode());
            assertEquals("GET", get.getHttpMethodUsed());
            assertEquals(Http.getRestCallTimeout(), get.getHttpTimeoutUsed());
            assertEquals("GET alpha ", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

            String body = "{\"city\":\"Zürich\",\"org\":\"Réseau Œuvre ✓\"}";
            // Passing a body makes restCall send a PUT, and the non-ASCII text must come back
            // unchanged as UTF-8.
            HttpResult put = Http.restCall(5000, url + "echo", Map.of("X-Peer", "beta"), body);
            assertEquals("PUT beta " + body, new String(put.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        HttpResult refused = Http.restCall(1000, UNREACHABLE + "echo", null);
        // Errors are returned in the result, not thrown.
        assertTrue(refused.getHttpException() instanceof java.net.ConnectException);
        assertTrue(Http.restCall(1000, "ftp://127.0.0.1/echo", null).getHttpException().getMessage().contains("Unsupported protocol"));
    }

    @Test
    void quickPingAndUpdateSite() {
        assertTrue(Http.quickPing(server.httpUrl() + "image.tar", 2000, true));
        assertTrue(Http.quickPing(server.httpUrl() + "image.tar", 2000, false));
        assertTrue(Http.quickPing(server.httpsUrl() + "image.tar", 2000, true));
        // A 404 makes quickPing return false.
        assertFalse(Http.quickPing(server.httpUrl() + "missing.tar", 2000, true));
        assertEquals(200, Http.validSslCertificate(server.httpsUrl() + "image.tar"));

        // The base URL without its trailing slash.
        String site = server.httpUrl().substring(0, server.httpUrl().length() - 1);
        System.setProperty("VFY_MITOSIS_UPDATE_SITE", site);
        try {
            // The property names the update site, and the root URL is that site plus /install/,
            // which exists under the served root.
            assertEquals(site + "/install/", Utils.getMitosisUpdateSiteRootUrl());
            System.setProperty("VFY_MITOSIS_UPDATE_SITE", "http://127.0.0.1:1");
            // An unreachable site gives an empty string and code 369302.
            assertEquals("", Utils.getMitosisUpdateSiteRootUrl());
            assertEquals(369302, HttpStatus.getHttpStatusCode());
        } finally {
            // Cleared so the property cannot reach other tests.
            System.clearProperty("VFY_MITOSIS_UPDATE_SITE");
        }
    }
}

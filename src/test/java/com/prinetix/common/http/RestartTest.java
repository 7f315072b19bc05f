/*
 * Drives RestartSequence with RestartTask downloads against the shared TestServer. It checks that
 * each file arrives whole and matches its .sha1 file. A download writes into a file with a .-
 * prefix. On success the final data and checksum files exist and no .- files remain, and a
 * leftover .- file is resumed with a Range request. The progress-indicator and quiet-monitor tasks
 * run over Java connections, or over Jetty when given an HttpClient. RestartStatus and the
 * recorded Range headers are cleared before each test, and the failure checks set HttpConfig
 * directly and read HttpStatus.
 */
package com.prinetix.common.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jetty.client.HttpClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestartTest extends ServedTest {

    @TempDir
    Path dir;

    private static byte[] bytes;

    @BeforeAll
    static void serveFiles() throws Exception {
        // 90 000 bytes with a matching .sha1 file.
        bytes = server.serve("peer.tar", 90_000);
        // bad.tar gets a .sha1 holding the digest of other text, so the check always fails for it.
        server.serve("bad.tar", 1_000);
        Files.writeString(root.resolve("bad.tar.sha1"), DigestUtils.sha1Hex("other") + "  bad.tar\n");
    }

    @BeforeEach
    void clearRestartStatus() {
        // RestartStatus is process-wide, so clearing it stops one test's result from passing the
        // next test.
        RestartStatus.clearRestartStatus();
        server.ranges.clear();
    }

    private void assertArrived(Path folder) throws Exception {
        // Success needs four things: an OK status, identical bytes, the digest file in sha1sum
        // format, and no .- files left behind.
        assertTrue(RestartStatus.isRestartOk(), RestartStatus.getRestartStatusDesc());
        assertArrayEquals(bytes, Files.readAllBytes(folder.resolve("peer.tar")));
        assertEquals(DigestUtils.sha1Hex(bytes) + "  peer.tar\n", Files.readString(folder.resolve("peer.tar.sha1")));
        assertFalse(Files.exists(folder.resolve(".-peer.tar")));
        assertFalse(Files.exists(folder.resolve(".-peer.tar.sha1")));
    }

    @Test
    void progressDownloadsArriveVerifiedByJavaAndJetty() throws Exception {
        for (String url : new String[]{server.httpUrl(), server.httpsUrl()}) {
            // The folder name includes the URL length, and the https URL is one character longer,
            // so the two runs use different folders.
            Path java = dir.resolve("java" + url.length());
            // Without an HttpClient the task uses a Java connection, and start(null) passes no
            // progress callback.
            new RestartSequence(RestartTask.progressIndicator("peer.tar", java.toString(), url, "pull peer")).start(null);
            assertArrived(java);

            // HTTPS needs the SSL context factory from JettyUtil. The client is handed over
            // unstarted and stopped after the download.
            HttpClient httpClient = url.startsWith("https") ? new HttpClient(JettyUtil.sslContextFactory()) : new HttpClient();
            Path jetty = dir.resolve("jetty" + url.length());
            new RestartSequence(RestartTask.progressIndicator("peer.tar", jetty.toString(), url, "pull peer", httpClient)).start(null);
            assertArrived(jetty);
            httpClient.stop();
        }
    }

    @Test
    void partialDownloadResumes() throws Exception {
        Files.createDirectories(dir);
        // A 30 000-byte prefix must be resumed from byte 30 000, not downloaded again.
        Files.write(dir.resolve(".-peer.tar"), Arrays.copyOf(bytes, 30_000));
        new RestartSequence(RestartTask.progressIndicator("peer.tar", dir.toString(), server.httpUrl(), "resume")).start(null);
        assertArrived(dir);
        // Exactly one Range request is made, for the remaining 60 000 bytes.
        assertEquals(List.of("bytes=30000-"), server.ranges);

        Path jetty = Files.createDirectories(dir.resolve("jetty"));
        // The Jetty run resumes from 50 000. ranges is only cleared before each test, so both
        // headers stay in the list.
        Files.write(jetty.resolve(".-peer.tar"), Arrays.copyOf(bytes, 50_000));
        HttpClient httpClient = new HttpClient();
        new RestartSequence(RestartTask.progressIndicator("peer.tar", jetty.toString(), server.httpUrl(), "resume", httpClient)).start(null);
        httpClient.stop();
        assertArrived(jetty);
        assertEquals(List.of("bytes=30000-", "bytes=50000-"), server.ranges);
    }

    @Test
    void wrongRemoteChecksumIsRefused() throws Exception {
        new RestartSequence(RestartTask.progressIndicator("bad.tar", dir.toString(), server.httpUrl(), "bad")).start(null);
        // A mismatched checksum ends with code 369104, no final file, and the .- file kept.
        assertEquals(369104, RestartStatus.getRestartStatusCode());
        assertFalse(Files.exists(dir.resolve("bad.tar")));
        assertTrue(Files.exists(dir.resolve(".-bad.tar")));
    }

    @Test
    void resumeCompletesWithoutChecksumVerification() throws Exception {
        // Verification is switched off through this property. A resumed download must still end in
        // the same state, including the .sha1 file.
        System.setProperty("VFY_CHECKSUM_VERIFICATION", "false");
        try {
            for (HttpConnType type : HttpConnType.values()) {
                Path folder = Files.createDirectories(dir.resolve(type.toString()));
                Files.write(folder.resolve(".-peer.tar"), Arrays.copyOf(bytes, 30_000));
                // Created and stopped for both types, although only the Jetty task receives it.
                HttpClient httpClient = new HttpClient();
                new RestartSequence(type == HttpConnType.JAVA
                        ? RestartTask.progressIndicator("peer.tar", folder.toString(), server.httpUrl(), "resume")
                        : RestartTask.progressIndicator("peer.tar", folder.toString(), server.httpUrl(), "resume", httpClient)).start(null);
                httpClient.stop();
                assertArrived(folder);
            }
        } finally {
            System.clearProperty("VFY_CHECKSUM_VERIFICATION");
        }
    }

    @Test
    void resumedQuietJavaAndJettyTasksReportTheWholeLength() throws Exception {
        for (HttpConnType type : HttpConnType.values()) {
            Path folder = Files.createDirectories(dir.resolve(type.toString()));
            Files.write(folder.resolve(".-peer.tar"), Arrays.copyOf(bytes, 50_000));
            List<String> progress = new ArrayList<>();
            HttpClient httpClient = new HttpClient();
            new RestartSequence(type == HttpConnType.JAVA
                    ? RestartTask.quietMonitor("peer.tar", folder.toString(), server.httpUrl())
                    : RestartTask.quietMonitor("peer.tar", folder.toString(), server.httpUrl(), httpClient))
                    .start((read, total) -> progress.add(read + "/" + total));
            httpClient.stop();
            assertArrived(folder);
            // After a 50 000-byte resume, the last report must show 90000/90000, counting the
            // whole file and not only the 40 000 bytes fetched.
            assertEquals(bytes.length + "/" + bytes.length, progress.get(progress.size() - 1), type.toString());
        }
    }

    @Test
    void quietTasksWriteTheMonitorFileAndReportProgress() throws Exception {
        List<Long> progress = new ArrayList<>();
        new RestartSequence(RestartTask.quietMonitor("peer.tar", dir.toString(), server.httpUrl()))
                .start((read, total) -> progress.add(total - read));
        assertArrived(dir);
        // The quiet task writes a monitor file naming the .- file and the full length, 90000.
        assertEquals(dir.resolve(".-peer.tar") + " " + bytes.length + "\n", Files.readString(dir.resolve(Constants.MONITOR_FILE)));
        assertEquals(0L, progress.get(progress.size() - 1));

        // This folder is not created beforehand, so the Jetty task must create it.
        Path jetty = dir.resolve("jetty");
        progress.clear();
        HttpClient httpClient = new HttpClient();
        new RestartSequence(RestartTask.quietMonitor("peer.tar", jetty.toString(), server.httpUrl(), httpClient))
                .start((read, total) -> progress.add(total - read));
        httpClient.stop();
        assertArrived(jetty);
        assertEquals(0L, progress.get(progress.size() - 1));
    }

    @Test
    void failedTransfersAreNotReportedDone() throws Exception {
        List<String> done = new ArrayList<>();
        HttpClient httpClient = new HttpClient();
        // A 404 must not call the completion callback, and the target file is left empty.
        new AsyncFastChannel().quiet(server.httpUrl(), dir.resolve(".-missing.tar").toString(), httpClient,
                (progressBar, filename, length) -> done.add(filename), null);
        assertEquals(List.of(), done);
        assertEquals(0, Files.size(dir.resolve(".-missing.tar")));
        assertEquals(404, HttpStatus.getHttpStatusCode());
        // A refused connection also skips the callback, leaving code 369210.
        new AsyncFastChannel().quiet("http://127.0.0.1:1/", dir.resolve(".-refused.tar").toString(), httpClient,
                (progressBar, filename, length) -> done.add(filename), null);
        assertEquals(List.of(), done);
        httpClient.stop();
        assertEquals(369210, HttpStatus.getHttpStatusCode());

        // Monitoring is turned off and the file length set to 1. The target is then the folder
        // itself, and the call must fail with 369100 without calling back.
        HttpConfig.getInstance().setFileMonitor(false);
        HttpConfig.getInstance().setFileLength(1);
        new FastChannel().progressIndicator("folder", 3, dir.toString(), new BufferedInputStream(new ByteArrayInputStream(new byte[3])),
                (progressBar, filename, length) -> done.add(filename), null);
        // Reset to 0 before the assertions, so a failure cannot leave the length set.
        HttpConfig.getInstance().setFileLength(0);
        assertEquals(List.of(), done);
        assertEquals(369100, RestartStatus.getRestartStatusCode());

        // A target inside a missing folder gives 369101.
        new FastChannel().progressIndicator("no folder", 3, dir.resolve("missing").resolve("x.tar").toString(),
                new BufferedInputStream(new ByteArrayInputStream(new byte[3])), (progressBar, filename, length) -> done.add(filename), null);
        assertEquals(369101, RestartStatus.getRestartStatusCode());
        // A stream closed before the call gives 369102.
        BufferedInputStream closed = new BufferedInputStream(new ByteArrayInputStream(new byte[3]));
        closed.close();
        new FastChannel().progressIndicator("closed", 3, dir.resolve("closed.tar").toString(), closed, (progressBar, filename, length) -> { }, null);
        assertEquals(369102, RestartStatus.getRestartStatusCode());
    }

    @Test
    void unchangedLocalFileIsNotPulledAgain() throws Exception {
        new RestartSequence(RestartTask.progressIndicator("peer.tar", dir.toString(), server.httpUrl(), "first")).start(null);
        long modified = Files.getLastModifiedTime(dir.resolve("peer.tar")).toMillis();
        // The pause lets a rewrite show up as a newer modification time.
        Thread.sleep(20);
        new RestartSequence(RestartTask.progressIndicator("peer.tar", dir.toString(), server.httpUrl(), "again")).start(null);
        // The second run must leave the existing file untouched and still report OK.
        assertEquals(modified, Files.getLastModifiedTime(dir.resolve("peer.tar")).toMillis());
        assertTrue(RestartStatus.isRestartOk());
    }
}

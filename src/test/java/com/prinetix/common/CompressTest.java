/*
 * Checks the gzip, deflate and tar.xz helpers against each other and against the JDK's
 * GZIPInputStream. Files are written under a JUnit temporary folder. The cases cover the
 * delete-source flag of the file gzip and gunzip calls, empty or null results for bad input, the
 * compression level of GzipOutputStream, and packing and unpacking of tar.xz and tar.gz archives.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.io.ByteArrayInputStream;

import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompressTest {

    /**
     * 12 characters repeated 500 times gives 6000 highly repetitive characters, so the gzip file
     * is clearly smaller than the text.
     */
    private static final String TEXT = "image layer ".repeat(500);

    @TempDir
    Path dir;

    @Test
    void filesAndBytesRoundTrip() throws Exception {
        File src = dir.resolve("layer.txt").toFile();
        Files.writeString(src.toPath(), TEXT);
        File gz = dir.resolve("layer.txt.gz").toFile();
        File back = dir.resolve("back.txt").toFile();

        // With true the source file is removed once gzip is done.
        Compress.gzip(src, gz, true);
        assertFalse(src.exists());
        assertTrue(gz.length() < TEXT.length());
        // With false the gzip file is kept after unpacking.
        Compress.gunzip(gz, back, false);
        assertEquals(TEXT, Files.readString(back.toPath()));
        assertTrue(gz.exists());

        byte[] bytes = TEXT.getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(bytes, Compress.gunzip(Compress.gzip(bytes)));
        assertEquals(TEXT, Compress.hexDecodeGnunzip(Compress.hexEncodedGzip(bytes)));
        // The same buffer size of 64 is given to deflate and inflate, and inflate rebuilds the
        // full input in 64-byte steps.
        assertArrayEquals(bytes, Compress.inflate(Compress.deflate(bytes, Deflater.BEST_SPEED, 64), 64));
    }

    @Test
    void failedGunzipKeepsItsSource() throws Exception {
        byte[] gzip = Compress.gzip(TEXT.getBytes(StandardCharsets.UTF_8));
        // Only the first half of a valid gzip stream is written, so unpacking must fail partway.
        File truncated = Files.write(dir.resolve("truncated.gz"), Arrays.copyOf(gzip, gzip.length / 2)).toFile();
        // The delete flag is true, yet the source must survive because the unpack failed.
        Compress.gunzip(truncated, dir.resolve("out.txt").toFile(), true);
        assertTrue(truncated.exists());
    }

    @Test
    void invalidInputGivesEmptyOrNull() {
        assertEquals("", Compress.hexEncodedGzip(new byte[0]));
        // "0011" is valid hex but not gzip data, so the result is "" and not an exception.
        assertEquals("", Compress.hexDecodeGnunzip("0011"));
        assertEquals("", Compress.hexDecodeGnunzip(" "));
        // The byte-array gunzip returns null where the string form returns "".
        assertNull(Compress.gunzip("not gzip".getBytes(StandardCharsets.UTF_8)));
        byte[] deflated = Compress.deflate(TEXT.getBytes(StandardCharsets.UTF_8), Deflater.BEST_SPEED, 64);
        // The preemptive timeout fails the test if inflate never returns on a truncated stream;
        // the call must end with DataFormatException.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(DataFormatException.class,
                () -> Compress.inflate(Arrays.copyOf(deflated, deflated.length / 2), 64)));
    }

    @Test
    void gzipOutputStreamLevelIsApplied() throws Exception {
        ByteArrayOutputStream fast = new ByteArrayOutputStream();
        ByteArrayOutputStream best = new ByteArrayOutputStream();
        // setLevel returns the stream, so it can be chained onto the constructor inside
        // try-with-resources.
        try (GzipOutputStream out = new GzipOutputStream(fast).setLevel(Deflater.NO_COMPRESSION)) {
            out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        }
        // This stream also passes a 512-byte buffer size, which must not change the output format.
        try (GzipOutputStream out = new GzipOutputStream(best, 512).setLevel(Deflater.BEST_COMPRESSION)) {
            out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(best.size() < fast.size());
        // The JDK reader must accept the output even when it is stored without compression.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(fast.toByteArray()))) {
            assertEquals(TEXT, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void tarXzIsMadeAndUnpacked() throws Exception {
        Path source = Files.createDirectories(dir.resolve("image"));
        Files.writeString(source.resolve("manifest.json"), "{\"layers\":1}");
        Path out = Files.createDirectories(dir.resolve("out"));

        // The archive is named from the first argument and written into the folder given second,
        // here dir/image.tar.xz.
        assertTrue(Utils.tarXz("image", dir.toString(), source.toString()));
        Path tarXz = dir.resolve("image.tar.xz");
        assertTrue(Files.exists(tarXz));

        assertTrue(new TarXZUtils(tarXz.toString(), out.toString()).doWork());
        assertEquals("{\"layers\":1}", Files.readString(out.resolve("manifest.json")));
        // No file exists at image.tar, so doWork must return false.
        assertFalse(new TarXZUtils(dir.resolve("image.tar").toString(), out.toString()).doWork());
        Path notXz = Files.writeString(dir.resolve("text.tar.xz"), "not xz");
        assertFalse(new TarXZUtils(notXz.toString(), out.toString()).doWork());
        // This is real xz data that holds no tar archive, so unpacking must still report false.
        try (OutputStream xz = new XZCompressorOutputStream(Files.newOutputStream(notXz))) {
            xz.write(TEXT.getBytes(StandardCharsets.UTF_8));
        }
        assertFalse(new TarXZUtils(notXz.toString(), out.toString()).doWork());
    }

    @Test
    void tarGzIsUnpacked() throws Exception {
        Path source = Files.createDirectories(dir.resolve("src"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        Path tarGz = dir.resolve("a.tar.gz");
        // The archive is built with the system tar command, so the test needs tar on the PATH.
        assertEquals(0, new ProcessBuilder("tar", "czf", tarGz.toString(), "-C", source.toString(), "a.txt").start().waitFor());

        Path out = Files.createDirectories(dir.resolve("out"));
        Utils.untarGzip(tarGz.toString(), out.toString());
        assertEquals("alpha", Files.readString(out.resolve("a.txt")));
    }
}

/*
 * Checks the static helpers in Utils and several lookup enums against fixed inputs and exact
 * expected outputs. The areas covered are string trimming and padding, conversions between
 * image:tag names and a file-safe form, validators, size and time formatting, map and list
 * helpers, file removal and permissions. Some expectations depend on the host: a non-Windows POSIX
 * file system, a Java newer than 8 and a supported CPU. File tests run inside a JUnit temporary
 * directory and assert the exact set of names left after each removal helper.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinetix.common.http.HttpMethod;
import com.prinetix.common.http.PModulus;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @TempDir
    Path dir;

    @Test
    void stringHelpers() {
        // Only the dotted address is returned; the /24 suffix and the words around it are dropped.
        assertEquals("192.0.2.10", Utils.getIPv4FromString("inet 192.0.2.10/24 brd"));
        assertNull(Utils.getIPv4FromString("no address"));
        assertEquals("abc", Utils.returnFirstNChars("abcdef", 3));
        // A string shorter than n is returned whole.
        assertEquals("ab", Utils.returnFirstNChars("ab", 3));
        assertEquals("hello", Utils.stuffBetweenDoubleQuotes("say \"hello\" now"));
        assertEquals("", Utils.stuffBetweenDoubleQuotes("none"));
        assertEquals("abc", Utils.removeLastChars("abcde", 2));
        // Width 6 around two characters leaves four spaces, split two on each side.
        assertEquals("  ab  ", Utils.center("ab", 6));
        assertEquals("---", Utils.makeDashes(3));
        // Each newline is replaced by the given string.
        assertEquals("a b", Utils.trimNewlines("a\nb", " "));
        assertEquals("k", Utils.removeLeadTrailChar("\"k\"", "\""));
        assertEquals("\"q\"", Utils.doubleQuotes("q"));
        assertEquals("4711", Utils.getProcessId("pid 4711 running"));
        // The ESC [ ? 7 l control sequence in front is removed, leaving the command text.
        assertEquals("ls", Utils.removeAutoMarginChars("\u001B[?7lls"));
        // An empty string means the pattern compiles; otherwise the result holds an error message.
        assertEquals("", Utils.isRegexValid("a.*"));
        assertFalse(Utils.isRegexValid("a(").isEmpty());
        // The title is padded to a fixed width before the bracketed message.
        assertEquals("title                                     [message]", Utils.logFormatter("title", "message"));
        assertTrue(Utils.ignoreCaseContains("Docker Image", "image"));
        // A colon is forbidden in a name, while dashes and dots are allowed.
        assertTrue(Utils.isForbiddenCharInName("a:b"));
        assertFalse(Utils.isForbiddenCharInName("image-1.2"));
    }

    @Test
    void imageNamesAndUrls() {
        // The normal form turns "/" into "###" and ":" into "##", giving a name usable as a file
        // name; the next call reverses it.
        assertEquals("prinetix###peer##1.2", Utils.imageTagToNormFormat("prinetix/peer:1.2"));
        assertEquals("prinetix/peer:1.2", Utils.normToImageTagFormat("prinetix###peer##1.2"));
        // Base name and tag are split at "##" once the archive extension is removed. Without "##"
        // the tag is empty, as the zip and tar.gz cases show.
        assertEquals("redis", Utils.getDockerBaseName("redis##latest.tar.gz"));
        assertEquals("1.2", Utils.getDockerImageTagName("peer##1.2.tar.tpxz"));
        assertEquals("latest", Utils.getDockerImageTagName("redis##latest.tar.gz"));
        assertEquals("", Utils.getDockerImageTagName("redis.zip"));
        assertEquals("", Utils.getDockerImageTagName("redis.tar.gz"));
        assertEquals("1.2", Utils.getDockerImageTagName("prinetix###peer##1.2.tar.tpxz"));
        // The "###" in the base name turns back into "/".
        assertEquals("prinetix/peer", Utils.getDockerBaseName("prinetix###peer##1.2.tar.tpxz"));
        assertEquals("16.4.0", Utils.getDockerImageTagName("bitnami###postgresql##16.4.0.tar.lrz"));
        assertEquals("redis##latest", Utils.displayImageFormat("redis##latest.tar.lrz"));
        assertEquals("peer.jar", Utils.getFilenameOnly("/opt/vfy-peer/peer.jar"));
        assertEquals("peer", Utils.getFilenameNoExtension("peer.jar"));
        // Form-style URL encoding: "/" becomes %2F and the space becomes "+".
        assertEquals("a%2Fb+c", Utils.getEncodedString("a/b c"));
        assertEquals("a/b c", Utils.getDecodedString("a%2Fb+c"));
        assertTrue(Utils.isValidURL("https://example.org/a"));
        // Without a scheme the string is not a valid URL.
        assertFalse(Utils.isValidURL("example.org/a"));
        // A host and path containing a percent escape count as encoded; plain words do not.
        assertTrue(Utils.isUrlEncoded("example.org/install/a%20b.jar"));
        assertFalse(Utils.isUrlEncoded("no host"));
    }

    @Test
    void validationHelpers() throws Exception {
        assertTrue(Utils.isIPV4("192.0.2.10"));
        // 256 is outside the range 0 to 255 for one part, so the address is rejected.
        assertFalse(Utils.isIPV4("256.0.2.10"));
        // IPv6 text is accepted, but "g" is not a hex digit.
        assertTrue(Utils.isValidInetAddress("2001:db8::1"));
        assertFalse(Utils.isValidInetAddress("2001:db8::g"));
        assertTrue(Utils.isEmailAddress("ops@example.org"));
        assertFalse(Utils.isEmailAddress("ops@"));
        assertTrue(Utils.isNull(""));
        // isNull treats the empty string as null but not the number zero. isNullOrZero counts 0L
        // and rejects 0.5, and isNullNegOrZero counts -1.
        assertFalse(Utils.isNull(0));
        assertTrue(Utils.isNullOrZero(0L));
        assertFalse(Utils.isNullOrZero(0.5));
        assertTrue(Utils.isNullNegOrZero(-1));
        assertEquals("b", Utils.validateOption("b", new String[]{"a", "b"}));
        // An option outside the allowed array throws InvalidOptionException instead of returning.
        assertThrows(InvalidOptionException.class, () -> Utils.validateOption("c", new String[]{"a", "b"}));
        assertTrue(Utils.isJavaNewerThan8());
        assertTrue(Utils.supportedCPUArchitectures());
        // Port 0 lets the OS pick a free port; while the socket holds it, both overloads must
        // report it unavailable.
        try (ServerSocket socket = new ServerSocket(0)) {
            assertFalse(Utils.isPortAvailable(socket.getLocalPort()));
            assertFalse(Utils.isPortAvailable("127.0.0.1", socket.getLocalPort()));
        }
    }

    @Test
    void numbersTimesAndSizes() {
        // One byte uses the singular unit.
        assertEquals("1 byte", Utils.readableFileSize(1));
        // Sizes step by 1024: 1536 / 1024 = 1.5, and 2 × 1024³ gives "2 GB".
        assertEquals("1.5 KB", Utils.readableFileSize(1536));
        assertEquals("2 GB", Utils.readableFileSize(2L * 1024 * 1024 * 1024));
        // A negative size throws instead of formatting.
        assertThrows(IllegalArgumentException.class, () -> Utils.readableFileSize(-1));
        assertEquals(1.5f, Utils.humanReadableSize(1536, FileSizeType.KB));
        // 3 MiB plus 5 bytes truncates to 3.
        assertEquals(3, Utils.getFilesizeInMegaBytes(3L * 1024 * 1024 + 5));
        // The epoch milliseconds are formatted in UTC as dotted year, month, day, hour, minute and
        // second fields.
        assertEquals("2026.01.02.03.04.05", Utils.getTimeStampAsVersion(1767323045000L, ZoneOffset.UTC));
        assertEquals(TimeUnit.MINUTES, Utils.getTimeUnit("mins"));
        // An unknown unit name falls back to seconds.
        assertEquals(TimeUnit.SECONDS, Utils.getTimeUnit("fortnights"));
        // Values are clamped: 50 into 1..10 gives 10, and 1 into 5..10 gives 5.
        assertEquals(10, Utils.enforceMinMax(50, 1, 10));
        assertEquals(5L, Utils.enforceMinMax(1L, 5L, 10L));
        assertEquals("cafe", Utils.convertBytesToHex(new byte[]{(byte) 0xca, (byte) 0xfe}));
        assertEquals("hi", Utils.convertHexToString(Utils.convertStringToHex("hi")));
        // Text that is not hex gives an empty array, not an exception.
        assertArrayEquals(new byte[0], Utils.convertHexToBytes("xyz"));
        assertArrayEquals(new byte[]{1, 2}, Utils.hexDecode(Utils.hexEecode(new byte[]{1, 2})));
        assertEquals(1, Utils.boolToInt(true));
    }

    @Test
    void mapsAndLists() {
        Properties properties = new Properties();
        properties.setProperty("b", "2");
        properties.setProperty("a", "1");
        Map<String, String> map = Utils.convertToMap(properties);
        // Properties keeps no order, so both sortByKey and convertToTreeMap must return the keys
        // sorted.
        assertEquals(List.of("a", "b"), List.copyOf(Utils.sortByKey(map).keySet()));
        assertEquals(List.of("a", "b"), List.copyOf(Utils.convertToTreeMap(new HashMap<>(map)).keySet()));
        // Both keys are one character long.
        assertEquals(1, Utils.getLongestKeySize(map));
        // missingFromSource lists entries of the second list that are absent from the first;
        // missingFromTarget does the reverse.
        assertEquals(List.of("c"), Utils.missingFromSource(List.of("a", "b"), List.of("a", "c")));
        assertEquals(List.of("b"), Utils.missingFromTarget(List.of("a", "b"), List.of("a", "c")));
        assertEquals(List.of("none"), Utils.setNone());
    }

    @Test
    void fileHelpers() throws Exception {
        Path keep = Files.writeString(dir.resolve("keep.txt"), "k");
        Files.writeString(dir.resolve("old.tmp"), "");
        Files.writeString(dir.resolve(".-partial.tmp"), "");
        // The glob removes old.tmp but must leave the dot-prefixed file, which only the
        // extension-based delete below removes.
        Utils.removeFilesByFilter(dir.toString(), "*.tmp");
        assertFalse(Files.exists(dir.resolve("old.tmp")));
        assertTrue(Files.exists(dir.resolve(".-partial.tmp")));

        Utils.deleteFilesByFileExtension(dir.toString(), ".tmp");
        assertFalse(Files.exists(dir.resolve(".-partial.tmp")));

        Files.writeString(dir.resolve(".hidden"), "");
        Files.writeString(dir.resolve("vfy-install.jar"), "");
        Files.writeString(dir.resolve("other"), "");
        // keep.txt is kept by name; .hidden and vfy-install.jar also survive, while "other" is
        // removed.
        Utils.rmDirExcept(dir.toFile(), "keep.txt", true);
        assertEquals(List.of(".hidden", "keep.txt", "vfy-install.jar"), Files.list(dir).map(p -> p.getFileName().toString()).sorted().toList());

        Map<String, Object> status = Utils.renameFile(keep.toFile(), dir.resolve("kept.txt").toFile());
        // renameFile reports success through the "Status" entry of the map it returns.
        assertEquals(true, status.get("Status"));
        assertEquals("k", Files.readString(dir.resolve("kept.txt")));
        assertFalse(Files.exists(keep));

        String serialized = dir.resolve("map.ser").toString();
        Utils.serializeToFile(new HashMap<>(Map.of("a", 1L)), serialized);
        assertEquals(Map.of("a", 1L), Utils.deserializeFromFile(serialized));

        Path tree = Files.createDirectories(dir.resolve("tree/sub"));
        Files.writeString(tree.resolve("f"), "");
        // The directory is removed together with its subdirectory and the file inside it.
        Utils.nukeDirectory(dir.resolve("tree").toString());
        assertFalse(Files.exists(dir.resolve("tree")));

        Utils.touch(dir.resolve("touched"));
        assertTrue(new File(dir.resolve("touched").toString()).exists());
        assertFalse(Utils.isWindows());

        Files.writeString(dir.resolve(".keep-me"), "");
        // .hidden is removed, while .keep-me, matched by the "keep" entry, stays along with all
        // visible files.
        Utils.removeHiddenFiles(dir.toString(), List.of("keep"));
        assertEquals(List.of(".keep-me", "kept.txt", "map.ser", "touched", "vfy-install.jar"),
                Files.list(dir).map(p -> p.getFileName().toString()).sorted().toList());
    }

    @Test
    void permissionsAreSet() throws Exception {
        Path file = Files.writeString(dir.resolve("a file"), "");
        // Octal strings map to POSIX permission sets: 0755 gives rwxr-xr-x and 0600 gives
        // rw-------.
        Utils.filePermissions(file, "0755");
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        Utils.filePermissions(file, "0600");
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));

        // Chmod takes and returns three octal digits with no leading zero; all grants 777.
        Chmod.setPerm(file.toString(), "640");
        assertEquals("640", Chmod.getPerm(file.toString()));
        Chmod.all(file.toString());
        assertEquals("777", Chmod.getPerm(file.toString()));
    }

    @Test
    void typeTables() {
        assertTrue(CpuArchType.isRiscCPUArchitecture("AARCH64"));
        assertTrue(CpuArchType.isCiscCPUArchitecture("x86_64"));
        assertFalse(CpuArchType.isCpuArchSupported("sparc"));
        // Exactly six architecture names are listed as supported.
        assertEquals(6, CpuArchType.getCpuArchSupportedByNames().size());
        // UnitSizeTypes can be found by name or by byte count; an unknown name gives an empty
        // Optional.
        assertEquals(UnitSizeTypes.MiB, UnitSizeTypes.getByValue("mebibytes").orElseThrow());
        assertEquals(UnitSizeTypes.KiB, UnitSizeTypes.getByValue(1024).orElseThrow());
        assertTrue(UnitSizeTypes.getByValue("zettabytes").isEmpty());
        // The order of the supported extensions is part of the expectation.
        assertEquals(List.of(".tpxz", ".gz", ".lrz"), CompressorTypes.getSupportedExtensions());
        assertEquals("pigz", CompressorTypes.getSupportedExecutablesAsArray()[1]);
        assertEquals(List.of("gpg", "hpenc", "openssl"), EncryptorTypes.getSupportedExecutables());
        assertEquals(ContainerService.DISCOVERY_SVC, ContainerService.valueOfLabel("vfy-discovery-svc"));
        // BY_TWENTYFIVE steps in 25s up to 100.
        assertArrayEquals(new int[]{25, 50, 75, 100}, PModulus.arrayIncrement(PModulus.BY_TWENTYFIVE));
        assertEquals(PModulus.BY_TEN, PModulus.valueOfLabel(10));
        // A label with no matching entry, such as 3, falls back to BY_ONE.
        assertEquals(PModulus.BY_ONE, PModulus.valueOfLabel(3));
        // put returns the pair, so get can be chained on it.
        assertEquals("1", new KVPair<String, String>().put("a", "1").get("a"));
        // getError wraps a message in a one-entry map under "Error".
        assertEquals(Map.of("Error", "boom"), KVPair.getError("boom"));
        assertEquals(HttpMethod.PATCH, HttpMethod.valueOfLabel("PATCH"));
        assertEquals("DELETE", HttpMethod.DELETE.toString());
    }
}

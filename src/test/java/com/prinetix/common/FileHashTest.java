/*
 * Checks the FileHash digests against the known digests of "abc" and compares a file with a
 * checksum file named after it. The Utils helpers map a checksum extension to a digest and judge
 * by contents whether forceCopy replaces a target.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHashTest {

    @TempDir
    Path dir;

    @Test
    void checksumsOfAKnownFile() throws Exception {
        File file = Files.writeString(dir.resolve("abc.txt"), "abc").toFile();

        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileHash.MD5.checksum(file));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", FileHash.SHA1.checksum(file));
        // CRC32 is given in decimal, not in hex like the other digests.
        assertEquals("891568578", FileHash.CRC32.checksum(file));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", FileHash.SHA256.checksum(file));
        assertTrue(FileHash.SHA512.checksum(file).startsWith("ddaf35a193617abacc417349ae204131"));
        // A missing file gives "" and not an exception.
        assertEquals("", FileHash.MD5.checksum(dir.resolve("missing").toFile()));
    }

    @Test
    void checksumFilesAreCompared() throws Exception {
        String file = Files.writeString(dir.resolve("image.gpg"), "abc").toString();
        // Checksum files hold the digest, two spaces and the file name, as the sha1sum tool writes
        // them.
        Files.writeString(Path.of(file + ".sha1"), "a9993e364706816aba3e25717850c26c9cd0d89d  image.gpg\n");
        Files.writeString(Path.of(file + ".md5"), "00000000000000000000000000000000  image.gpg\n");

        assertEquals(FileHash.SHA256.checksum(new File(file)), Utils.getChecksum(".sha256", file));
        // ".sha3" names no supported digest, so the result is null.
        assertNull(Utils.getChecksum(".sha3", file));
        assertTrue(Utils.isChecksumSame(file, ".sha1"));
        // The stored MD5 is all zeros, so it cannot match.
        assertFalse(Utils.isChecksumSame(file, ".md5"));
        assertFalse(Utils.isChecksumSame(dir.resolve("missing").toString(), ".sha1"));
    }

    @Test
    void forceCopyReplacesOnlyADifferentTarget() throws Exception {
        String source = Files.writeString(dir.resolve("new.jar"), "version 2").toString();
        String target = Files.writeString(dir.resolve("old.jar"), "version 1").toString();

        // The target exists and holds other contents, so it is overwritten and true is returned.
        assertTrue(Utils.forceCopy(source, target));
        assertEquals("version 2", Files.readString(Path.of(target)));
        // Source and target now hold the same contents, so nothing is copied and false is
        // returned.
        assertFalse(Utils.forceCopy(source, target));
        // A target that does not exist is not created.
        assertFalse(Utils.forceCopy(source, dir.resolve("missing.jar").toString()));
    }
}

/*
 * Round-trips a small system-information map through TCache and checks that the bytes can be
 * restored. The map is serialized, optionally compressed, and encrypted through libsodium. It is
 * then either written to a file or encoded as text, and the steps are undone in reverse order.
 * SystemInfo reads the same cache format and exposes the bb.manufacturer and bb.serialnumber
 * entries through getters. A damaged or absent cache yields null, not an exception.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TCacheTest {

    @TempDir
    Path dir;

    private static HashMap<String, String> systemInfo() {
        HashMap<String, String> map = new HashMap<>();
        map.put("bb.manufacturer", "Prinetix Boards");
        map.put("bb.serialnumber", "SN-0042");
        return map;
    }

    @Test
    void encryptedObjectIsWrittenAndReadBackBySystemInfo() throws Exception {
        String cacheFile = dir.resolve("system.cache").toString();
        TCache cache = new TCache();
        assertTrue(cache.isLibsodiumLoaded());
        cache.setFilename(cacheFile).setBytes(systemInfo()).doEncrypt().writeObjBytesToFile();

        // ISO-8859-1 maps each byte to exactly one character, so this search looks at the raw file
        // bytes for the plaintext serial.
        String stored = new String(Files.readAllBytes(Path.of(cacheFile)), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("SN-0042"));

        Object read = new TCache().setFilename(cacheFile).readObjBytesFromFile().doDecrypt().getObjBytes();
        assertEquals(systemInfo(), read);

        SystemInfo systemInfo = SystemInfo.getInstance().readCacheFile(cacheFile);
        assertEquals("Prinetix Boards", systemInfo.getManufacturer());
        assertEquals("SN-0042", systemInfo.getSerialNumber());
    }

    @Test
    void compressedEncodedBytesRoundTrip() {
        byte[] bytes = TCache.serialize(systemInfo());
        TCache cache = new TCache().setBytes(bytes).doCompress().doEncrypt();
        String encoded = TCache.encodeBytes(cache.getBytes());

        // Decoding undoes the steps last to first: decode the text, decrypt, then decompress.
        Object back = new TCache().setBytes(TCache.decodeBytes(encoded)).doDecrypt().doDecompress().getObjBytes();
        assertEquals(systemInfo(), back);
        assertEquals(systemInfo(), TCache.deserialize(bytes));
        // SystemInfo.decode takes encoded, encrypted bytes that skipped the compression step.
        assertEquals("SN-0042", SystemInfo.getInstance().decode(TCache.encodeBytes(new TCache().setBytes(bytes).doEncrypt().getBytes()))
                .getSerialNumber());
    }

    @Test
    void tamperedOrMissingCacheGivesNothing() throws Exception {
        String cacheFile = dir.resolve("system.cache").toString();
        new TCache().setFilename(cacheFile).setBytes(systemInfo()).doEncrypt().writeObjBytesToFile();
        byte[] bytes = Files.readAllBytes(Path.of(cacheFile));
        // Flipping the lowest bit of the last byte must make decryption fail and give null.
        bytes[bytes.length - 1] ^= 1;
        Files.write(Path.of(cacheFile), bytes);

        assertNull(new TCache().setFilename(cacheFile).readObjBytesFromFile().doDecrypt().getObjBytes());
        // A file that does not exist leaves the object empty instead of throwing.
        assertNull(new TCache().setFilename(dir.resolve("missing").toString()).readObjBytesFromFile().getObjBytes());
        assertEquals("", TCache.encodeBytes(new byte[0]));
        assertNull(TCache.deserialize(new byte[0]));
    }
}

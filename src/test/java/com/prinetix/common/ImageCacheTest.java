/*
 * Builds the image cache folders, puts fake image files in the outgoing folder and writes the
 * alias file. It then checks the listing of every cached image against the listing of those an
 * alias exports. freshCache and cacheImage are public so other tests can set up the same state.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ImageCacheTest {

    private static final String SHA1 = "a9993e364706816aba3e25717850c26c9cd0d89d";

    @BeforeEach
    void emptyCache() throws Exception {
        freshCache();
    }

    // Also used by the database tests: empty image cache folders and no alias file
    public static void freshCache() throws Exception {
        // The whole cache root and the alias file are removed before the folders are made again,
        // so no image from an earlier test stays listed.
        FileUtils.deleteDirectory(Path.of(Constants.IMAGE_CACHE_ROOT).toFile());
        Files.deleteIfExists(Path.of(Constants.VFY_NATIVE_ALIAS_PROPERTIES_FILE));
        ImageCache.createImageCacheDirStruct();
    }

    // An image in the outgoing folder: its gpg file, .sha1 file and .crc.done properties file
    public static void cacheImage(String tag) throws Exception {
        // The file name comes from the normalised tag, while the tag itself is kept in the
        // .crc.done file.
        String gpg = Constants.IMAGE_CACHE_OUTGOING + Constants.FS + Utils.imageTagToNormFormat(tag) + ".gpg";
        Files.writeString(Path.of(gpg), "abc");
        // SHA1 is the digest of the "abc" contents written above, so the checksum file matches the
        // gpg file.
        Files.writeString(Path.of(gpg + ".sha1"), SHA1 + "  " + gpg + "\n");
        Files.writeString(Path.of(gpg + ".crc.done"), "image.tag.name=" + tag + "\n");
    }

    @Test
    void cachedImagesAreListedAllAndExportable() throws Exception {
        for (String folder : new String[]{Constants.IMAGE_CACHE_KEYS, Constants.IMAGE_CACHE_LOGS, Constants.IMAGE_CACHE_INSTALL,
                Constants.IMAGE_CACHE_INCOMING, Constants.IMAGE_CACHE_OUTGOING}) {
            assertTrue(Files.isDirectory(Path.of(folder)), folder);
        }
        cacheImage("prinetix/peer:1.2");
        cacheImage("private/db:9");
        Files.writeString(Path.of(Constants.VFY_NATIVE_ALIAS_PROPERTIES_FILE),
                "# aliases\nexport1=localhost;prinetix/peer.*;u1;p1\nteam=10.0.0.5;private/db.*;u1;p1\n");

        // Each row starts with the SHA-1 and ends with the tag; prinetix sorts before private.
        List<String> all = CachedImages.getLocalCachedImagesListing();
        assertEquals(2, all.size());
        assertTrue(all.get(0).startsWith(SHA1), all.get(0));
        assertTrue(all.get(0).endsWith("prinetix/peer:1.2"), all.get(0));
        assertTrue(all.get(1).endsWith("private/db:9"), all.get(1));

        // Only the image whose tag matches the localhost alias pattern is listed as exportable.
        List<String> exportable = CachedImages.getCachedImagesListing();
        assertEquals(1, exportable.size());
        assertTrue(exportable.get(0).endsWith("prinetix/peer:1.2"), exportable.get(0));
    }

    @Test
    void emptyCacheAndNoExportsGiveNone() throws Exception {
        // An empty cache gives the single entry "none".
        assertEquals(List.of("none"), CachedImages.getLocalCachedImagesListing());
        cacheImage("prinetix/peer:1.2");
        Files.writeString(Path.of(Constants.VFY_NATIVE_ALIAS_PROPERTIES_FILE),
                "export1=localhost;.*;u1;p1\nexport2=localhost;prinetix/peer.*;admin;secret\n");
        // With both localhost alias lines matching the cached tag, the exportable listing is
        // "none".
        assertEquals(List.of("none"), CachedImages.getCachedImagesListing());
    }

    @Test
    void columnsArePaddedToTheLongestCellAndSorted() {
        // Each column but the last is padded to its longest cell plus the gap of 2: "a" and "bb"
        // become 4 wide and "22" and "1" also 4, then the rows are sorted.
        List<String> rows = Console.getInstance().formatColumns(2, "\\s+", List.of("bb 1 last", "a 22 x"));
        assertEquals(List.of("a   22  x", "bb  1   last"), rows);
        // A short row still gets the padding of the columns it has, so "22" keeps its trailing
        // spaces.
        assertEquals(List.of("a   22  ", "bb  1   last"), Console.getInstance().formatColumns(2, "\\s+", List.of("bb 1 last", "a 22")));
    }
}

/*
 * Builds, updates, extracts from and shrinks a tar archive through Tar, reading its member list
 * back with the tar command. It also checks that a failed command shows as a nonzero return code
 * and a blank argument as IllegalArgumentException.
 */
package com.prinetix.common.unix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinetix.common.Exec;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TarTest {

    @TempDir
    Path dir;

    private String members(String tarFile) {
        // tar -tf prints one member name per line, in archive order.
        return Exec.cmdLine("tar -tf " + tarFile).getStdOut();
    }

    @Test
    void addExtractUpdateAndDeleteMembers() throws Exception {
        String tarFile = dir.resolve("image.tar").toString();
        Files.writeString(dir.resolve("config.json"), "{\"v\":1}");
        Files.writeString(dir.resolve("layer.txt"), "layer");

        // Members are stored relative to the given directory, so the listing shows config.json
        // rather than a full path.
        assertEquals(0, Tar.addFile(tarFile, dir.toString(), "config.json").getReturnCode());
        assertEquals(0, Tar.addFile(tarFile, dir.toString(), "layer.txt", "vfypeer", "vfypeer").getReturnCode());
        assertEquals("config.json\nlayer.txt\n", members(tarFile));
        assertTrue(Exec.cmdLine("tar -tvf " + tarFile).getStdOut().contains("vfypeer/vfypeer"));

        Files.writeString(dir.resolve("config.json"), "{\"v\":2}");
        // config.json now appears once and after layer.txt, so the old member is gone and the new
        // one is appended.
        assertEquals(0, Tar.updateFile(tarFile, dir.toString(), "config.json", true).getReturnCode());
        assertEquals("layer.txt\nconfig.json\n", members(tarFile));

        Path out = Files.createDirectories(dir.resolve("out"));
        assertEquals(0, Tar.extractFile(tarFile, out.toString(), "config.json").getReturnCode());
        assertEquals("{\"v\":2}", Files.readString(out.resolve("config.json")));

        assertEquals(0, Tar.deleteFile(tarFile, "layer.txt").getReturnCode());
        assertEquals("config.json\n", members(tarFile));
    }

    @Test
    void failuresAndMissingArguments() {
        String tarFile = dir.resolve("missing.tar").toString();
        // A missing archive gives a nonzero return code, not an exception.
        assertNotEquals(0, Tar.extractFile(tarFile, "config.json").getReturnCode());
        assertThrows(IllegalArgumentException.class, () -> Tar.addFile("", "config.json"));
        assertThrows(IllegalArgumentException.class, () -> Tar.deleteFile(tarFile, " "));
    }
}

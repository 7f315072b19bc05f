/*
 * Runs the Docker and Sudo queries, the image listings and CmdExecute against a docker command
 * whose answers the tests set through files under STATE. The assertions expect a present running
 * file to mean the daemon is up, and its removal to make every query report it down. Image sizes
 * from the listing are turned into bytes by Docker.convertToBytes with 1024-based units.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinetix.common.unix.Sudo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DockerTest {

    // The docker stand-in's state folder (stubs/bin/docker)
    private static final Path STATE = Path.of("/var/lib/docker-stand-in");

    /**
     * Each test starts with the daemon up, two containers, and three image rows of repository,
     * tag, id, age and size.
     */
    @BeforeEach
    void daemonWithContainersAndImages() throws Exception {
        Files.createDirectories(STATE);
        Files.writeString(STATE.resolve("running"), "");
        Files.writeString(STATE.resolve("containers"), "vfypeer\nredis\n");
        Files.writeString(STATE.resolve("images"),
                "redis latest 0123456789ab 3weeks 117MB\nprinetix/peer 1.2 abc123def456 2days 1.25GB\nbusybox 1 fedcba987654 1year 4.26kB\n");
    }

    @Test
    void queriesFollowTheDaemonsState() throws Exception {
        assertTrue(Docker.isDockerRunning());
        assertTrue(Docker.isContainerRunning("redis"));
        // "red" is only a prefix of redis, so container names must match whole.
        assertFalse(Docker.isContainerRunning("red"));
        assertEquals("117MB", Docker.getImageFileSize("redis"));
        assertEquals("1.25GB", Docker.getImageFileSize("prinetix/peer:1.2"));
        // busybox only has tag 1, so a bare name finds nothing here, while bare "redis" matched
        // its latest tag above.
        assertEquals("", Docker.getImageFileSize("busybox"));
        assertEquals("", Docker.getImageFileSize("missing"));
        assertTrue(Sudo.isDockerRunning());
        assertTrue(Sudo.isContainerRunning("vfypeer"));
        assertFalse(Sudo.isContainerRunning("postgres"));

        // The rows come back in repository order, busybox first, with the size as the last column.
        List<String> listing = CachedDockerImages.getDockerImagesListing();
        assertEquals(3, listing.size());
        assertTrue(listing.get(0).startsWith("busybox"), listing.get(0));
        assertTrue(listing.get(1).startsWith("prinetix/peer") && listing.get(1).endsWith("1.25GB"), listing.get(1));
        assertEquals(0, new DockerImageCmd().execute().getExitCode());

        // Removing the marker turns the daemon down for Docker, Sudo and the listing alike.
        Files.delete(STATE.resolve("running"));
        assertFalse(Docker.isDockerRunning());
        assertFalse(Docker.isContainerRunning("redis"));
        assertFalse(Sudo.isDockerRunning());
        DockerImageCmd down = new DockerImageCmd().execute();
        assertEquals(1, down.getExitCode());
        assertTrue(down.getStderr().contains("Cannot connect to the Docker daemon"));
        // A listing from a daemon that is down is the single entry "none".
        assertEquals(List.of("none"), CachedDockerImages.getDockerImagesListing());
    }

    @Test
    void commandRunsInTheContainer() {
        // The output "in container" shows the command text was split on whitespace, so the extra
        // spaces are gone.
        CmdExecute inContainer = new CmdExecute().setContainerOptions("vfypeer").setCommand("echo in   container").execCmd();
        assertEquals(0, inContainer.getReturnCode());
        assertEquals("in container", inContainer.getStdOut());

        // Running in a container that does not exist gives exit code 1 and the daemon's message in
        // stderr.
        CmdExecute missing = new CmdExecute().setContainerOptions("postgres", "root").setCommand("true").execCmd();
        assertEquals(1, missing.getReturnCode());
        assertTrue(missing.getStdErr().contains("No such container: postgres"), missing.getStdErr());
    }

    @Test
    void imageSizesConvertToBytes() {
        // Units are powers of 1024: 117MB is 117 × 1048576 = 122683392 bytes.
        assertEquals(117L * 1024 * 1024, Docker.convertToBytes("117MB"));
        // Surrounding spaces are trimmed, and 1.25 × 1073741824 = 1342177280 is exact before the
        // cast to long.
        assertEquals((long) (1.25 * 1024 * 1024 * 1024), Docker.convertToBytes(" 1.25GB "));
        assertEquals(2L * 1024 * 1024 * 1024 * 1024 * 1024, Docker.convertToBytes("2PB"));
        // 1EB is 2^60 bytes, which still fits in a long.
        assertEquals(1024L * 1024 * 1024 * 1024 * 1024 * 1024, Docker.convertToBytes("1EB"));
        assertEquals("Container image size cannot be empty",
                assertThrows(IllegalArgumentException.class, () -> Docker.convertToBytes(" ")).getMessage());
        // The lower-case "kB" used in the listing is not an accepted unit.
        assertEquals("Invalid unit in container image size",
                assertThrows(IllegalArgumentException.class, () -> Docker.convertToBytes("12kB")).getMessage());
        // A comma as the decimal mark is rejected as an invalid number.
        assertEquals("Invalid number in container image size",
                assertThrows(IllegalArgumentException.class, () -> Docker.convertToBytes("1,5GB")).getMessage());
    }
}

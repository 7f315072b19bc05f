/*
 * Runs Sudo's privileged file commands on files in a JUnit temporary directory and checks owners
 * and permission bits afterwards. It then stops, starts and queries the discovery service through
 * Runit and Utils, and needs sudo rights and the nobody, nogroup, daemon and root accounts.
 */
package com.prinetix.common.unix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinetix.common.Utils;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SudoTest {

    private static final String SERVICE = "vfy-discovery-svc";

    @TempDir
    Path dir;

    /**
     * NOFOLLOW_LINKS reads the owner of a symbolic link itself, which the chownSymLink check
     * needs.
     */
    private static String owner(Path path) throws Exception {
        return Files.getOwner(path, LinkOption.NOFOLLOW_LINKS).getName();
    }

    private static String mode(Path path) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(path));
    }

    @Test
    void privilegedFileCommands() throws Exception {
        assertTrue(Sudo.sudoAccess());
        Path source = Files.writeString(dir.resolve("peer.conf"), "conf");
        Path copy = dir.resolve("copy.conf");
        Sudo.copyFile(source.toString(), copy.toString());
        assertEquals("conf", Files.readString(copy));

        // The last argument chooses recursion; here only the copy changes, to user nobody and
        // group nogroup.
        Sudo.chownFile(copy.toString(), "nobody:nogroup", false);
        assertEquals("nobody", owner(copy));
        Sudo.chmodFile(copy.toString(), "640", false);
        assertEquals("rw-r-----", mode(copy));

        Path tree = Files.createDirectories(dir.resolve("tree/sub"));
        Path leaf = Files.writeString(tree.resolve("leaf"), "");
        Sudo.chownFile(dir.resolve("tree").toString(), "nobody", true);
        assertEquals("nobody", owner(leaf));
        Sudo.recursiveChown(dir.resolve("tree").toString(), "root:root");
        assertEquals("root", owner(leaf));
        // First comes octal 700, then the symbolic go+r, which adds read for group and others, so
        // the leaf goes from rwx------ to rwxr--r--.
        Sudo.chmodFile(dir.resolve("tree").toString(), "700", true);
        assertEquals("rwx------", mode(leaf));
        Sudo.recursiveChmod(dir.resolve("tree").toString(), "go+r");
        assertEquals("rwxr--r--", mode(leaf));

        Path link = Files.createSymbolicLink(dir.resolve("link"), copy);
        // The link's owner changes while its target stays with nobody.
        Sudo.chownSymLink(link.toString(), "daemon", "daemon", false);
        assertEquals("daemon", owner(link));
        assertEquals("nobody", owner(copy));

        Sudo.removeFile(copy.toString());
        assertFalse(Files.exists(copy));
        assertTrue(Sudo.removeDir(dir.resolve("tree").toString()));
        assertFalse(Files.exists(dir.resolve("tree")));
        assertEquals(0, Sudo.syncFileSystem());
    }

    @Test
    void runitServiceIsStoppedStartedAndQueried() throws Exception {
        Path state = Path.of("/var/lib/docker-stand-in");
        Files.createDirectories(state);
        Files.writeString(state.resolve("running"), "");
        // Writes a running marker and a container list naming vfypeer; emptying the list later
        // makes isServiceRunning false even though the service was started.
        Files.writeString(state.resolve("containers"), "vfypeer\n");

        // Runit.service returns the command's exit code: 0 here, and 1 for a service that does not
        // exist.
        assertEquals(0, Runit.service(SERVICE, "sv stop"));
        assertFalse(Utils.isServiceRunning(SERVICE));
        assertTrue(Utils.startDiscoveryService());
        assertTrue(Utils.isServiceRunning(SERVICE));
        assertEquals(0, Runit.service(SERVICE, "sv status"));
        assertEquals(1, Runit.service("vfy-no-such-svc", "sv status"));
        assertFalse(Utils.isServiceRunning("vfy-no-such-svc"));

        Files.writeString(state.resolve("containers"), "");
        assertFalse(Utils.isServiceRunning(SERVICE));
    }
}

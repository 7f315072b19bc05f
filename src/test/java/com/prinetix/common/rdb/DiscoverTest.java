/*
 * Runs DiscoverTbl, DiscoverBlock and GetAll against a discover table that is emptied and seeded
 * before each test with one super peer and one ultra peer. The tests read and change names and
 * addresses, list peers by type with fields trimmed, and refresh a peer's Docker image list and
 * image cache list. Each refresh also stores a block checksum, which Block.isBlockCheckSumSame
 * accepts until another field of the record changes.
 */
package com.prinetix.common.rdb;

import static com.rethinkdb.RethinkDB.r;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinetix.common.Block;
import com.prinetix.common.ImageCacheTest;
import com.prinetix.common.UUIDGenerator;
import com.rethinkdb.net.Connection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the RethinkDB stand-in with the schema of the vfy-update stand-in.
 */
class DiscoverTest {

    private static final String SUPER = UUIDGenerator.generateType4UUIDPlus();
    /**
     * Keeps the first 36 characters, the length of a textual UUID, and appends a dash and thirteen
     * zeros; RdbUtilsTest builds its ultra peer the same way.
     */
    private static final String ULTRA = UUIDGenerator.generateType4UUIDPlus().substring(0, 36) + "-0000000000000";

    @BeforeAll
    static void schema() {
        assertEquals(0, Utils.updateDatabase());
    }

    @BeforeEach
    void twoPeers() {
        DiscoverTbl.createTable();
        try (Connection conn = ConnStatic.getConn()) {
            // Clearing first means every test starts from exactly these two records, whatever an
            // earlier test deleted or changed.
            r.table(Constants.getRdbDiscoverTable()).delete().run(conn);
            // Only the super peer has peer_xa and peer_images, each holding a single "none" entry;
            // only the ultra peer has peer_bcs.
            r.table(Constants.getRdbDiscoverTable()).insert(r.array(
                    r.hashMap("peer_uuid", SUPER).with("peer_type", "super").with("peer_name", "alpha")
                            .with("peer_publicip", "198.51.100.1").with("peer_privateip", "10.0.0.1")
                            .with("peer_xa", r.array("none")).with("peer_images", r.array("none")),
                    r.hashMap("peer_uuid", ULTRA).with("peer_type", "ultra").with("peer_name", "omega")
                            .with("peer_publicip", "198.51.100.2").with("peer_privateip", "10.0.0.2")
                            .with("peer_bcs", "x"))).run(conn);
        }
    }

    private static HashMap<String, Object> record(Connection conn, String uuid) {
        return r.table(Constants.getRdbDiscoverTable()).get(uuid).run(conn);
    }

    @Test
    void peersAreListedAndTheirNameAndAddressesReadAndChanged() {
        assertFalse(DiscoverTbl.isTableEmpty());
        List<Map<String, Object>> supers = DiscoverTbl.getSuperPeers();
        assertEquals(1, supers.size());
        // Equality with this four-entry map proves that getSuperPeers drops peer_type, peer_xa and
        // peer_images from each record.
        assertEquals(Map.of("peer_uuid", SUPER, "peer_name", "alpha", "peer_publicip", "198.51.100.1", "peer_privateip", "10.0.0.1"),
                supers.get(0));
        assertEquals("omega", DiscoverTbl.getUltraPeers().get(0).get("peer_name"));

        assertEquals("alpha", DiscoverTbl.getPeerName(SUPER));
        assertEquals("10.0.0.1", DiscoverTbl.getPrivateIPAddress(SUPER));
        assertEquals("198.51.100.1", DiscoverTbl.getPublicIPAddress(SUPER));
        DiscoverTbl.updatePublicIPAddress(SUPER, "203.0.113.7");
        DiscoverTbl.updatePrivateIPAddress(SUPER, "10.0.0.9");
        assertEquals("203.0.113.7", DiscoverTbl.getPublicIPAddress(SUPER));
        assertEquals("10.0.0.9", DiscoverTbl.getPrivateIPAddress(SUPER));
        assertEquals("omega", DiscoverBlock.getInstance().getPeerValue(ULTRA, "peer_name"));
        // The two lookups report an unknown peer differently: getPeerName gives an empty string,
        // while getPeerValue gives null.
        assertEquals("", DiscoverTbl.getPeerName("unknown-peer"));
        assertNull(DiscoverBlock.getInstance().getPeerValue("unknown-peer", "peer_name"));
    }

    @Test
    void getAllListsPeersWithoutTheNonEssentialFields() {
        List<Map<String, Object>> all = GetAll.allPeers();
        assertEquals(List.of("alpha", "omega"), all.stream().map(m -> (String) m.get("peer_name")).sorted().collect(Collectors.toList()));
        // GetAll leaves out peer_xa and peer_bcs, whichever peer type carries them.
        assertFalse(all.stream().anyMatch(m -> m.containsKey("peer_xa") || m.containsKey("peer_bcs")));
        assertEquals(SUPER, GetAll.superPeers().get(0).get("peer_uuid"));
        assertEquals(ULTRA, GetAll.ultraPeers().get(0).get("peer_uuid"));

        try (Connection conn = ConnStatic.getConn()) {
            r.table(Constants.getRdbDiscoverTable()).delete().run(conn);
        }
        // With no records allPeers gives null rather than an empty list, so callers must check for
        // null.
        assertNull(GetAll.allPeers());
        assertTrue(DiscoverTbl.isTableEmpty());
    }

    @Test
    void imageListsAreRefreshedWithANewBlockCheckSum() throws Exception {
        // Writes a running marker and a one-line image listing to this directory, then builds an
        // image cache holding redis:latest, before the peer's lists are refreshed.
        Path state = Path.of("/var/lib/docker-stand-in");
        Files.createDirectories(state);
        Files.writeString(state.resolve("running"), "");
        Files.writeString(state.resolve("images"), "redis latest 0123456789ab 3weeks 117MB\n");
        ImageCacheTest.freshCache();
        ImageCacheTest.cacheImage("redis:latest");

        try (Connection conn = ConnStatic.getConn()) {
            // Replaces the super peer's "none" placeholder in peer_xa with the Docker image list,
            // whose first line starts with redis, and stores a matching checksum.
            DiscoverTbl.rdbDockerImagesUpdate(conn, SUPER);
            HashMap<String, Object> peer = record(conn, SUPER);
            assertTrue(((List<String>) peer.get("peer_xa")).get(0).startsWith("redis"));
            assertTrue(Block.isBlockCheckSumSame(peer));

            DiscoverTbl.peerICUpdate(conn, SUPER);
            peer = record(conn, SUPER);
            assertTrue(((List<String>) peer.get("peer_images")).get(0).endsWith("redis:latest"));
            assertTrue(Block.isBlockCheckSumSame(peer));

            // Changing peer_name alone breaks the match, so the checksum covers that field as well
            // as the image lists.
            peer.put("peer_name", "mallory");
            assertFalse(Block.isBlockCheckSumSame(peer));

            DiscoverTbl.updateImageCache(conn, List.of("cached:1"), ULTRA);
            assertEquals(List.of("cached:1"), record(conn, ULTRA).get("peer_images"));
        }
        // The overload that takes a pool also stores a matching checksum; the pool is shut down
        // before a separate connection rereads the record.
        ConnPool pool = ConnPool.getInstance().create();
        DiscoverTbl.peerICUpdate(pool, ULTRA);
        pool.shutdown();
        try (Connection conn = ConnStatic.getConn()) {
            assertTrue(Block.isBlockCheckSumSame(record(conn, ULTRA)));
        }
    }
}

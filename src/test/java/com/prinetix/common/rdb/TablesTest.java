/*
 * Checks the writers of three tables. ConfigTbl.init stores a properties file under a key made
 * from its file name. ImagesTbl keeps the local image list, which ImageCache.update then copies
 * into the local peer's discover record, and StatusTable.update merges one service's state into a
 * single status record.
 */
package com.prinetix.common.rdb;

import static com.rethinkdb.RethinkDB.r;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prinetix.common.ImageCacheTest;
import com.prinetix.common.UUIDGenerator;
import com.rethinkdb.net.Connection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the RethinkDB stand-in with the schema of the vfy-update stand-in.
 */
class TablesTest {

    @BeforeAll
    static void schema() {
        assertEquals(0, Utils.updateDatabase());
    }

    /**
     * Each read opens and closes its own connection and returns the whole record, or null for an
     * unknown key.
     */
    private static Map<String, Object> get(String table, String key) {
        try (Connection conn = ConnStatic.getConn()) {
            return r.table(table).get(key).run(conn);
        }
    }

    @Test
    void configIsStoredThenReplaced() throws Exception {
        Path properties = Path.of(com.prinetix.common.Constants.CWD + "vfy-test-config.properties");
        Files.writeString(properties, "peer.name=alpha\nlocal=skip\npeer.port=8443\n");
        ConfigTbl.init(properties.toString());
        // The values are stored as strings under the file name without folder or extension; the
        // local entry from the file is not stored.
        assertEquals(Map.of("peer_uns", "vfy-test-config", "vfy-test-config", Map.of("peer.name", "alpha", "peer.port", "8443")),
                get("config_tbl", "vfy-test-config"));
        assertEquals(true, Utils.isExistContentConfigTbl("vfy-test-config"));

        Files.writeString(properties, "peer.name=beta\n");
        // The second init replaces the whole nested map, so peer.port is gone rather than merged
        // in.
        ConfigTbl.init(properties.toString());
        assertEquals(Map.of("peer_uns", "vfy-test-config", "vfy-test-config", Map.of("peer.name", "beta")),
                get("config_tbl", "vfy-test-config"));
        assertEquals("vfy-test-config", ConfigTbl.uniqueKey("/opt/vfy-peer/vfy-test-config.properties"));
    }

    @Test
    void imageListsAreStoredForTheLocalPeer() throws Exception {
        String peerUuid = UUIDGenerator.generateType4UUIDPlus();
        try (Connection conn = ConnStatic.getConn()) {
            r.table("images_tbl").delete().run(conn);
            r.table("discover_tbl").insert(r.hashMap("peer_uuid", peerUuid).with("peer_images", r.array("none"))).run(conn);
            // The list lives in images_tbl under the key peer_images; an empty list leaves the
            // stored one untouched.
            ImagesTbl.update(conn, List.of("first"));
            assertEquals(List.of("first"), get("images_tbl", "peer_images").get("peer_images"));
            ImagesTbl.update(conn, List.of("second"));
            assertEquals(List.of("second"), get("images_tbl", "peer_images").get("peer_images"));
            ImagesTbl.update(conn, List.of());
            assertEquals(List.of("second"), get("images_tbl", "peer_images").get("peer_images"));
        }

        ImageCacheTest.freshCache();
        ImageCacheTest.cacheImage("export/app:2");
        // With one cached image and one alias line whose pattern export/app.* fits it,
        // updateLocalTable stores a single entry ending in that image's name.
        Files.writeString(Path.of(com.prinetix.common.Constants.VFY_NATIVE_ALIAS_PROPERTIES_FILE), "export1=localhost;export/app.*;u1;p1\n");

        ImagesTbl.updateLocalTable();
        List<String> images = (List<String>) get("images_tbl", "peer_images").get("peer_images");
        assertEquals(1, images.size());
        assertEquals(true, images.get(0).endsWith("export/app:2"));

        // Naming this peer as the local address makes ImageCache.update write the images_tbl list
        // into its discover record.
        Files.writeString(Path.of(com.prinetix.common.Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE), "peer.local.address=" + peerUuid + "\n");
        ImageCache.update();
        assertEquals(images, get("discover_tbl", peerUuid).get("peer_images"));
    }

    @Test
    void statusIsInsertedThenUpdated() {
        try (Connection conn = ConnStatic.getConn()) {
            r.table("status_tbl").delete().run(conn);
        }
        // All services share the record with id local-peer; updating one service replaces only its
        // own field.
        StatusTable.update("vfy-discovery-svc", "ONLINE");
        assertEquals(Map.of("id", "local-peer", "vfy-discovery-svc", "ONLINE"), get("status_tbl", "local-peer"));
        StatusTable.update("vfy-discovery-svc", "OFFLINE");
        StatusTable.update("vfy-peer-svc", "ONLINE");
        assertEquals(Map.of("id", "local-peer", "vfy-discovery-svc", "OFFLINE", "vfy-peer-svc", "ONLINE"), get("status_tbl", "local-peer"));
    }
}

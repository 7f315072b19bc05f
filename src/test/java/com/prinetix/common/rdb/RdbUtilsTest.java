/*
 * Tests the rdb Utils helpers against a RethinkDB server whose tables come from the updater: table
 * and database existence, waits, peer and key lookups, creating and dropping tables and databases,
 * and commitStatus. updateDatabase runs once before all tests, and the schema test also runs
 * Schema.create with the updater jar copied to the working directory.
 */
package com.prinetix.common.rdb;

import static com.rethinkdb.RethinkDB.r;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinetix.common.UUIDGenerator;
import com.rethinkdb.gen.exc.ReqlOpFailedError;
import com.rethinkdb.net.Connection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the RethinkDB stand-in; the schema comes from the vfy-update stand-in (/opt/vfy-peer/vfy-update.jar).
 */
class RdbUtilsTest {

    private static final String DB = "vfy_test_db";

    @BeforeAll
    static void schema() {
        assertEquals(0, Utils.updateDatabase());
    }

    @Test
    void schemaIsCreatedByTheUpdater() throws Exception {
        // REPLACE_EXISTING lets a rerun overwrite the copy left by an earlier run instead of
        // failing.
        Files.copy(Path.of("/opt/vfy-peer/vfy-update.jar"), Path.of(com.prinetix.common.Constants.CWD + "vfy-update.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        assertTrue(Schema.create(RdbUtilsTest.class));
        for (String table : List.of("discover_tbl", "config_tbl", "images_tbl", "status_tbl", "history_tbl")) {
            // isTblExist checks the default database and isExistTable the one named; an unknown
            // table or database gives false rather than an error.
            assertTrue(Utils.isTblExist(table), table);
            assertTrue(Utils.isExistTable(Constants.getRdbDb(), table), table);
        }
        assertFalse(Utils.isTblExist("no_such_tbl"));
        assertFalse(Utils.isExistTable("no_such_db", "discover_tbl"));
        try (Connection conn = ConnStatic.getConn()) {
            // Both waits return 1 for one ready database or table, while an unknown name lets the
            // server's ReqlOpFailedError through.
            assertEquals(1, Utils.waitDb(Constants.getRdbDb(), conn));
            assertEquals(1, Utils.waitTable("status_tbl", conn));
            assertThrows(ReqlOpFailedError.class, () -> Utils.waitDb("no_such_db", conn));
            assertThrows(ReqlOpFailedError.class, () -> Utils.waitTable("no_such_tbl", conn));
            assertEquals(List.of("peer_images", "peer_xa"), r.table("discover_tbl").indexList().run(conn));
        }
    }

    @Test
    void peerAndKeyChecks() {
        String superPeer = UUIDGenerator.generateType4UUIDPlus();
        String ultraPeer = superPeer.substring(0, 36) + "-0000000000000";
        try (Connection conn = ConnStatic.getConn()) {
            r.table("discover_tbl").insert(r.array(
                    r.hashMap("peer_uuid", superPeer).with("peer_type", "super"),
                    r.hashMap("peer_uuid", ultraPeer).with("peer_type", "ultra"))).run(conn);
            // The config record is keyed by peer_uns and keeps its content in a nested map, under
            // a field named after that same key.
            r.table("config_tbl").insert(r.hashMap("peer_uns", superPeer).with(superPeer, r.hashMap("a", "1"))).run(conn);
        }
        assertTrue(Utils.isUuidExist(superPeer));
        assertFalse(Utils.isUuidExist("unknown"));
        assertTrue(Utils.isSuperPeerExists(superPeer));
        assertFalse(Utils.isSuperPeerExists(ultraPeer));
        assertTrue(Utils.isUltraPeerExists(ultraPeer));
        assertFalse(Utils.isUltraPeerExists(superPeer));
        assertTrue(Utils.isKeyExist(superPeer, "config_tbl"));
        assertFalse(Utils.isKeyExist("unknown", "config_tbl"));
        assertTrue(Utils.isExistContentConfigTbl(superPeer));
        assertFalse(Utils.isExistContentConfigTbl("unknown"));
        assertFalse(Utils.isTblEmpty("discover_tbl"));
    }

    @Test
    void tablesAndDatabasesAreCreatedAndDropped() {
        try (Connection conn = ConnStatic.getConn()) {
            // RethinkDB fails dbCreate on an existing database, so the database is only made when
            // it is missing.
            if (!r.dbList().<List<String>>run(conn).contains(DB)) {
                r.dbCreate(DB).run(conn);
            }
            // A key column becomes the primary key, and null leaves RethinkDB's default id;
            // calling createTbl again with the same name does not throw.
            Utils.createTbl(conn, "keyed_tbl", Constants.getRdbDb(), "name");
            Utils.createTbl(conn, "plain_tbl", Constants.getRdbDb(), null);
            Utils.createTbl(conn, "keyed_tbl", Constants.getRdbDb(), "name");
            assertEquals("name", r.table("keyed_tbl").info().<Map<String, Object>>run(conn).get("primary_key"));
            assertEquals("id", r.table("plain_tbl").info().<Map<String, Object>>run(conn).get("primary_key"));
        }
        assertTrue(Utils.isTblEmpty("keyed_tbl"));
        // A missing table gives false, so false here does not mean the table holds rows.
        assertFalse(Utils.isTblEmpty("no_such_tbl"));

        assertTrue(Utils.dropTable("keyed_tbl"));
        assertTrue(Utils.dropTable("plain_tbl"));
        assertFalse(Utils.isTblExist("keyed_tbl"));
        // Dropping an already dropped table still gives true, while dropDB gives false the second
        // time.
        assertTrue(Utils.dropTable("keyed_tbl"));

        assertTrue(Utils.dropDB(DB));
        assertFalse(Utils.dropDB(DB));
    }

    @Test
    void commitStatusNamesTheWriteResult() {
        // Each counter set to 1 maps to its own word: inserted to ONLINE, replaced to UPDATE,
        // deleted to OFFLINE, and errors to the lowercase errors.
        assertEquals("ONLINE", Utils.commitStatus(result("inserted")));
        assertEquals("UPDATE", Utils.commitStatus(result("replaced")));
        assertEquals("OFFLINE", Utils.commitStatus(result("deleted")));
        assertEquals("SKIPPED", Utils.commitStatus(result("skipped")));
        assertEquals("UNCHANGED", Utils.commitStatus(result("unchanged")));
        assertEquals("errors", Utils.commitStatus(result("errors")));
        // A result with no counter above 0, or no result at all, gives UNAVAILABLE without
        // throwing on the missing keys.
        assertEquals("UNAVAILABLE", Utils.commitStatus(new HashMap<>(Map.of("inserted", 0L))));
        assertEquals("UNAVAILABLE", Utils.commitStatus(null));

        try (Connection conn = ConnStatic.getConn()) {
            // status_tbl is not cleared here, so a nanoTime suffix keeps the id new on every run.
            String id = "commit-" + System.nanoTime();
            HashMap<String, Long> inserted = r.table("status_tbl").insert(r.hashMap("id", id)).run(conn);
            assertEquals("ONLINE", Utils.commitStatus(inserted));
            // The server reports a second insert of the same primary key in the errors counter
            // rather than as an exception.
            HashMap<String, Long> duplicate = r.table("status_tbl").insert(r.hashMap("id", id)).run(conn);
            assertEquals("errors", Utils.commitStatus(duplicate));
        }
    }

    /**
     * All six counters are 0 except the named one, which is 1.
     */
    private static HashMap<String, Long> result(String counter) {
        HashMap<String, Long> result = new HashMap<>(Map.of("inserted", 0L, "replaced", 0L, "deleted", 0L, "skipped", 0L,
                "unchanged", 0L, "errors", 0L));
        result.put(counter, 1L);
        return result;
    }
}

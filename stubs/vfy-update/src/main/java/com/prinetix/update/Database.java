package com.prinetix.update;

import com.rethinkdb.RethinkDB;
import com.rethinkdb.net.Connection;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the product's updater (vfy-update.jar): creates the vfy_db schema that the library uses.
 * Connects as the library does: localhost:28015 over TLS with the certificate named by VFY_CERT_PATH.
 */
public class Database {

    private static final RethinkDB r = RethinkDB.r;
    private static final String DB = "vfy_db";

    public static void main(String[] args) {
        System.exit(new Database().createSchema() ? 0 : 1);
    }

    public Boolean createSchema() {
        String certPath = System.getenv().getOrDefault("VFY_CERT_PATH", System.getProperty("VFY_CERT_PATH", "/var/opt/cert.pem"));
        try (InputStream cert = Files.newInputStream(Paths.get(certPath));
             Connection conn = r.connection().hostname("localhost").port(28015).certFile(cert)
                     .user("admin", System.getenv().getOrDefault("RDB_ADMIN_PASSWORD", "CHANGE_ME")).connect()) {
            List<String> dbs = r.dbList().run(conn);
            if (!dbs.contains(DB)) {
                r.dbCreate(DB).run(conn);
            }
            createTable(conn, "discover_tbl", "peer_uuid", "peer_images", "peer_xa");
            createTable(conn, "config_tbl", "peer_uns");
            createTable(conn, "images_tbl", "peer_uns");
            createTable(conn, "status_tbl", "id");
            createTable(conn, "history_tbl", "id");
            return true;
        } catch (Exception e) {
            System.err.println("createSchema failed: " + e);
            return false;
        }
    }

    private static void createTable(Connection conn, String table, String primaryKey, String... indexes) {
        List<String> tables = r.db(DB).tableList().run(conn);
        if (!tables.contains(table)) {
            r.db(DB).tableCreate(table).optArg("primary_key", primaryKey).run(conn);
            for (String index : indexes) {
                r.db(DB).table(table).indexCreate(index).run(conn);
            }
        }
    }
}

/*
 * Static helpers for the RethinkDB store, covering existence checks for peers, tables and keys,
 * table creation and dropping, database waits, write-result interpretation and running the
 * external database init command. Most methods open their own connection from ConnStatic.getConn()
 * in try-with-resources and close it on return. Most turn failures into false or a log line, but
 * isKeyExist, isExistContentConfigTbl and isExistTable let some exceptions reach the caller.
 * createTbl and the wait methods run on a connection the caller supplies, though createTbl also
 * checks for the table on a connection of its own.
 */
package com.prinetix.common.rdb;

import static com.prinetix.common.rdb.Constants.getFieldPeerType;
import static com.prinetix.common.rdb.Constants.getFieldPeerUUID;
import static com.prinetix.common.rdb.Constants.getPeerSuper;
import static com.prinetix.common.rdb.Constants.getPeerUltra;
import static com.prinetix.common.rdb.Constants.getRdbConfigTable;
import static com.prinetix.common.rdb.Constants.getRdbDb;
import static com.prinetix.common.rdb.Constants.getRdbDiscoverTable;
import static com.prinetix.common.rdb.UtilsObf.getJavInitDBCmd;

import com.rethinkdb.RethinkDB;
import com.rethinkdb.gen.exc.ReqlNonExistenceError;
import com.rethinkdb.gen.exc.ReqlOpFailedError;
import com.rethinkdb.net.Connection;
import com.rethinkdb.net.Cursor;
import com.prinetix.common.CmdExecute;
import com.prinetix.common.ExceptionCause;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

/**
 * Utils for Rethink DB.
 */
public final class Utils {

    private Utils() {
        // not called
        throw new IllegalStateException(Utils.class.getName());
    }

    /**
     * Logs a RethinkDB write result only when its error counter is present and nonzero, at info
     * level if bInfo is set and at error level otherwise, with log code "41".
     */
    static public void reportError(Map<String, Object> result, String logMessage, boolean bInfo) {
        int FIRST_N_CHARS = 50;
        if (result != null && result.containsKey(Constants.RDB_ERRORS)) {
            long exitCode = (Long) result.get(Constants.RDB_ERRORS);
            String firstError = null;

            if (exitCode != 0) {
                if (result.containsKey(Constants.RDB_FIRST_ERROR)) {
                    // Line breaks are removed before the message goes through returnFirstNChars
                    // with 50, so the log entry stays on one line.
                    firstError = String.valueOf(result.get(Constants.RDB_FIRST_ERROR)).replaceAll("\\r|\\n", "");
                    firstError = com.prinetix.common.Utils.returnFirstNChars(firstError, FIRST_N_CHARS);
                }
                // When no usable first error message exists, the error count is logged instead;
                // for example, errors=2 with no first_error logs "2".
                if (StringUtils.isBlank(firstError)) {
                    firstError = String.valueOf(exitCode);
                }
                if (bInfo) {
                    Logger.info(com.prinetix.common.Utils.logFormatter("41", logMessage, firstError));
                } else {
                    Logger.error(com.prinetix.common.Utils.logFormatter("41", logMessage, firstError));
                }
            }
        }
    }

    /**
     * Runs the database init command and returns its exit code.
     */
    static public int updateDatabase() {
        // The command text comes from getJavInitDBCmd and runs in a fixed working directory; the
        // child's return code is passed through unchanged.
        String command = getJavInitDBCmd();
        CmdExecute cmdExecute = new CmdExecute()
                .setWorkingDirectory("/opt/vfy-peer")
                .setCommand(command)
                .exec();
        return cmdExecute.getReturnCode();
    } // updateDatabase

    /**
     * UUID exists?
     */
    static public boolean isUuidExist(String uuid) {
        try (Connection conn = ConnStatic.getConn()) {
            // getAll looks the uuid up by primary key in the discover table, so any number of
            // matches above zero returns true.
            boolean isContain = RethinkDB.r.db(getRdbDb()).table(getRdbDiscoverTable()).getAll(uuid).count().gt(0).run(conn);
            Logger.debug(isContain);
            return isContain;
        } catch (Exception ex) {
            // Any failure, including a connection error, returns false, so false does not prove
            // the uuid is absent.
            Logger.debug(ex);
            return false;
        }
    } // isUuidExist

    /**
     * Super peer exists?
     * Filter by uuid and super peer type.
     */
    static public boolean isSuperPeerExists(String superPeerUuid) {
        try (Connection conn = ConnStatic.getConn()) {
            // Only exactly one row matching both uuid and super type counts; zero rows or
            // duplicate rows both give false.
            boolean isExist = RethinkDB.r.db(getRdbDb()).table(getRdbDiscoverTable())
                    .filter(row -> row.g(getFieldPeerUUID()).eq(superPeerUuid)
                            .and(row.g(getFieldPeerType()).eq(getPeerSuper())))
                    .count().eq(1)
                    .run(conn);
            Logger.debug(isExist);
            return isExist;
        } catch (Exception ex) {
            Logger.debug(ex);
            return false;
        }
    } // isSuperPeerExists

    /**
     * Ultra peer exists?
     */
    static public boolean isUltraPeerExists(String ultraPeerUuid) {
        try (Connection conn = ConnStatic.getConn()) {
            // Same rule as isSuperPeerExists but for the ultra peer type: exactly one matching row
            // is required.
            boolean isExist = RethinkDB.r.db(getRdbDb()).table(getRdbDiscoverTable())
                    .filter(row -> row.g(getFieldPeerUUID()).eq(ultraPeerUuid)
                            .and(row.g(getFieldPeerType()).eq(getPeerUltra())))
                    .count().eq(1)
                    .run(conn);
            Logger.debug(isExist);
            return isExist;
        } catch (Exception ex) {
            Logger.debug(ex);
            return false;
        }
    } // isUltraPeerExists

    /**
     * Table exists?
     */
    static public boolean isTblExist(String tblName) {
        boolean isExist = false;
        try (Connection conn = ConnStatic.getConn()) {
            // The whole table list of the default database is fetched and searched on the client;
            // an empty list or any exception leaves the result false.
            List<String> tableList = RethinkDB.r.db(getRdbDb()).tableList().run(conn);
            if (CollectionUtils.isNotEmpty(tableList)) {
                if (tableList.contains(tblName)) {
                    isExist = true;
                }
            }
        } catch (Exception ex) {
            Logger.debug(ex);
        }
        return isExist;
    } // isTblExist

    /**
     * Table empty?
     */
    static public boolean isTblEmpty(String tblName) {
        try (Connection conn = ConnStatic.getConn()) {
            // The table is looked up without naming a database, so the connection's default
            // database is used; errors return false, the same value as a non-empty table.
            Boolean isEmpty = RethinkDB.r.table(tblName).isEmpty().run(conn);
            Logger.debug(isEmpty);
            return isEmpty;
        } catch (Exception ex) {
            Logger.debug(ex);
            return false;
        }
    } // isTblEmpty

    /**
     * Create table if not exist.
     */
    static public void createTbl(Connection conn, String rTableName, String dbName, String rPrimaryKey) {
        // Soft durability does not wait for a disk write.
        if (!isExistTable(dbName, rTableName)) {
            // The table is created only when waiting on the database returns a non-empty status
            // map; otherwise nothing is created and nothing is logged.
            if (waitDb(dbName, conn) > 0) {
                if (rPrimaryKey != null) {
                    // Both branches create the table with soft durability; this branch also sets
                    // the given field as primary key.
                    Object created = RethinkDB.r.db(dbName).tableCreate(rTableName).optArg("primary_key", rPrimaryKey).optArg(Constants.RDB_DURABILITY, Constants.RDB_SOFT).run(conn);
                    Logger.debug("Created {}", created);
                    Logger.debug("Created {} with {} durability with primary key {}", rTableName, Constants.RDB_SOFT, rPrimaryKey);
                } else {
                    Object created = RethinkDB.r.db(dbName).tableCreate(rTableName).optArg(Constants.RDB_DURABILITY, Constants.RDB_SOFT).run(conn);
                    // default primary key is rdb's unique id.
                    Logger.debug("Created {}", created);
                    Logger.debug("Created {} with {} durability with rdb unique id", rTableName, Constants.RDB_SOFT);
                }
            }
        } else {
            Logger.debug("Exists {}", rTableName);
        }
    } // createTbl

    /**
     * Check dataset with name key exists?
     */
    static public boolean isKeyExist(String key, String tblName) {
        // getAll matches key against the table's primary key, and a hit is reported only if a
        // returned document also has a field whose name equals key.
        try (Connection conn = ConnStatic.getConn();
             Cursor<HashMap<String, String>> cursor = RethinkDB.r
                     .table(tblName)
                     .getAll(key)
                     .run(conn);
        ) {
            List<HashMap<String, String>> list = cursor.toList();
            if (CollectionUtils.isNotEmpty(list)) {
                for (HashMap<String, String> hmap : list) {
                    if (hmap.containsKey(key)) {
                        return true;
                    }
                }
            }
        } catch (ReqlNonExistenceError e) {
            // Only a non-existence error is logged and turned into false; other exceptions reach
            // the caller.
            ExceptionCause.log(e);
            // Supress
        }
        return false;
    } // isKeyExist

    /**
     * Drop db.
     */
    static public boolean dropDB(String dbName) {
        try (Connection conn = ConnStatic.getConn()) {
            RethinkDB.r.dbDrop(dbName).run(conn);
            return true;
        } catch (Exception ex) {
            Logger.debug(ex);
            return false;
        }
    } // dropDB

    /**
     * Drop table from the default database.
     */
    static public boolean dropTable(String tblName) {
        final String TABLES_DROPPED = "tables_dropped";
        boolean dropped = false;
        // A table that is already absent counts as dropped and returns true without opening a
        // connection.
        if (isExistTable(getRdbDb(), tblName)) {
            try (Connection conn = ConnStatic.getConn()) {
                HashMap<String, Object> hmap = RethinkDB.r.db(getRdbDb()).tableDrop(tblName).run(conn);
                if (hmap.containsKey(TABLES_DROPPED)) {
                    long tablesDropped = (Long) hmap.get(TABLES_DROPPED);
                    dropped = (tablesDropped > 0);
                } else {
                    // A drop result without the dropped counter is taken as success.
                    dropped = true;
                }
            } catch (Exception ex) {
                // Any failure during the drop returns false.
                dropped = false;
            }
        } else {
            dropped = true;
        }
        return dropped;
    } // dropTable

    /**
     * Config entry exists for the uuid?
     */
    static public boolean isExistContentConfigTbl(String selfUuid) {
        try (Connection conn = ConnStatic.getConn()) {
            // No catch here, so connection or query exceptions reach the caller; true only when
            // exactly one config row has this uuid as key.
            boolean isExist = RethinkDB.r.table(getRdbConfigTable()).getAll(selfUuid).count().eq(1).run(conn);
            return isExist;
        }
    } // isExistContentConfigTbl

    /**
     * Table exists?
     */
    static public boolean isExistTable(String dbName, String tableName) {
        boolean exists = false;
        try (Connection conn = ConnStatic.getConn()) {
            // A null connection skips the query and leaves the result false.
            if (conn != null) {
                // The contains check runs on the server, so only a boolean comes back.
                Boolean bExists = RethinkDB.r.db(dbName).tableList()
                        .contains(tableName)
                        .run(conn);
                Logger.debug(bExists);
                exists = bExists;
            }
        } catch (ReqlOpFailedError ex) {
            Logger.debug(ex);
        }
        return exists;
    } // isExistTable

    /** Commit status.
     * Maps the first write result counter equal to 1 to a status name, e.g.
     * "deleted", "skipped", "inserted", "replaced", "unchanged".
     */
    static public String commitStatus(HashMap<String, Long> hmap) {
        final char[] REPLACED = new char[] {'r', 'e', 'p', 'l', 'a', 'c', 'e', 'd'};
        final char[] INSERTED = new char[] {'i', 'n', 's', 'e', 'r', 't', 'e', 'd'};
        final char[] DELETED = new char[] {'d', 'e', 'l', 'e', 't', 'e', 'd'};

        final char[] SKIPPED = {'S', 'K', 'I', 'P', 'P', 'E', 'D'};
        final char[] ONLINE = {'O', 'N', 'L', 'I', 'N', 'E'};
        final char[] UPDATE = {'U', 'P', 'D', 'A', 'T', 'E'};
        final char[] OFFLINE = {'O', 'F', 'F', 'L', 'I', 'N', 'E'};
        final char[] UNCHANGED = {'U', 'N', 'C', 'H', 'A', 'N', 'G', 'E', 'D'};

        if (hmap != null) {
            // Takes the first counter whose value is exactly 1; if several counters equal 1,
            // HashMap iteration order decides which one wins.
            String key = hmap.entrySet().stream()
                    .filter(entry -> Long.valueOf(1L).equals(entry.getValue()))
                    .map(Map.Entry::getKey).findFirst().orElse(null);

            if (key!=null) {
                // For example, {"inserted": 1, "errors": 0} yields "ONLINE", "replaced" yields
                // "UPDATE", and "deleted" yields "OFFLINE".
                if (key.equals(String.valueOf(SKIPPED).toLowerCase())) {
                    return String.valueOf(SKIPPED);
                }
                if (key.equals(String.valueOf(REPLACED))) {
                    return String.valueOf(UPDATE);
                }
                if (key.equals(String.valueOf(UNCHANGED).toLowerCase())) {
                    return String.valueOf(UNCHANGED);
                }
                if (key.equals(String.valueOf(INSERTED))) {
                    return String.valueOf(ONLINE);
                }
                if (key.equals(String.valueOf(DELETED))) {
                    return String.valueOf(OFFLINE);
                }
                // A key equal to 1 that matches none of the known counters, such as "errors", is
                // returned as-is in lower case.
                return key;
            }
        }
        // Returned for a null map or when no counter equals 1, for instance a write that changed
        // two documents.
        return "UNAVAILABLE";
    } // commitStatus

    /**
     * Wait db
     */
    static public int waitDb(String rDB, Connection conn) {
        // Blocks until the database is ready and returns the number of entries in the status map,
        // so callers treat a value above zero as ready.
        HashMap<String, String> hmap = RethinkDB.r.db(rDB).wait_().run(conn);
        return hmap.size();
    }

    /**
     * Wait table
     */
    static public int waitTable(String rTable, Connection conn) {
        // The table is named without a database, so the connection's default database applies; the
        // result is the size of the returned status map.
        HashMap<String, String> hmap = RethinkDB.r.table(rTable).wait_().run(conn);
        return hmap.size();
    }
} // Utils

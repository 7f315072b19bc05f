package com.prinetix.common.rdb;

import static com.rethinkdb.RethinkDB.r;

import com.rethinkdb.net.Connection;
import com.rethinkdb.net.Cursor;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.tinylog.Logger;

/**
 * Contains methods to update the status table.
 */

public final class StatusTable {

    // SUPPRESS CHECKSTYLE DesignForExtension
    private StatusTable() {
        // Throwing here blocks instantiation even through reflection.
        throw new IllegalStateException(this.getClass().getName());
    }

    /**
     * All services share this one document, each writing its own field.
     */
    private static final String LOCAL_PEER = "local-peer";

    /**
     * Writes status under the field serviceName in the local-peer document. Every failure ends in
     * the debug log only, so callers get no signal.
     */
    public static void update(String serviceName, String status) {

        try (Connection conn = ConnStatic.getConn()) {

            // Nothing is written unless the table wait reports a positive result.
            if (Utils.waitTable(Constants.getRdbStatusTable(), conn) > 0) {
                if (Utils.isTblExist(Constants.getRdbStatusTable())) {

                    if (isPrimaryKeyIdExist(Constants.getRdbStatusTable(), conn)) {
                        final Cursor<?> cursor = r.table(Constants.getRdbStatusTable()).run(conn);
		                if (cursor!=null) {
		                    // An empty table makes get(0) throw, which the catch below absorbs, so
		                    // nothing is written.
		                    Map<String,String> mapStatus = (Map<String,String>)cursor.toList()
		                                                                     .get(0);
		                    if (MapUtils.isNotEmpty(mapStatus)) {
                                // update merges this one field into the document, keeping the
                                // other services' statuses.
                                final Map<String, String> commit =  r.table(Constants.getRdbStatusTable())
                                                            .get(LOCAL_PEER)
                                                            .update(r.hashMap(serviceName, status))
                                                            .run(conn);
                                Logger.debug(commit);
		                    }
		                }
                    } else {

                        // The first write creates the document with its primary key and the
                        // calling service's status.
                        final Map<String, String> commit =  r.table(Constants.getRdbStatusTable())
                                .insert(r.hashMap(Constants.getRdbId(), LOCAL_PEER)
                                        .with(serviceName, status))
                                .run(conn);
                        Logger.debug(commit);
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(e);
        }
    }

    /**
     * Function to check if primary key id is exist in status table or not,
     * if it is exist then values will be updated, if no then we will insert
     * a fresh set of values.
     *
     * @param tableName  table to check for existence of key
     * @param conn       Connection.
     */
    private static boolean isPrimaryKeyIdExist(String tableName, Connection conn) {
        final Object object = r.table(tableName)
                                           .get(LOCAL_PEER)
                                           .run(conn);
        // get() on a missing key returns null.
        return object != null;
    }

}

/*
 * Reads one field of a peer record from the discover table by UUID over one static connection from
 * ConnStatic, shared by the lazily built singleton.
 */
package com.prinetix.common.rdb;

import com.rethinkdb.RethinkDB;
import com.rethinkdb.net.Connection;

import java.util.Map;

public final class DiscoverBlock {
    private static final Connection conn = ConnStatic.getConn();

    public static DiscoverBlock getInstance () {
        return Singleton.instance;
    }

    private static final class Singleton {
        private Singleton() {
            throw new IllegalStateException(this.getClass().getName());
        }
        private static final DiscoverBlock instance = new DiscoverBlock();
    }

    public Object getPeerValue(String uuid, String peerKey) {
        return rdbQuery(peerKey,uuid).get(peerKey);
    }

    public void close() {
        if (conn != null) { conn.close(); }
    }

    private Map<String,Object> rdbQuery(String rdbKey, String uuid) {
        // default_ turns a missing row into an empty map and pluck drops other fields, so an
        // absent row or field makes getPeerValue return null.
        return RethinkDB.r.table(Constants.getRdbDiscoverTable()).get(uuid).pluck(rdbKey).default_(RethinkDB.r.hashMap()).run(conn);
    }
}

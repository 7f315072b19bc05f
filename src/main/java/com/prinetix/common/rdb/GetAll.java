/*
 * Fetches whole discovery-table rows for every peer, only super peers or only ultra peers, then
 * strips bookkeeping fields such as the checksum and cached images before returning them. The
 * three public methods differ only in the PEER_TYPE they hand to query.
 */
package com.prinetix.common.rdb;

import static com.rethinkdb.RethinkDB.r;
import static com.prinetix.common.rdb.Constants.*;

import com.rethinkdb.net.Connection;
import com.rethinkdb.net.Cursor;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.tinylog.Logger;

public final class GetAll {

  enum PEER_TYPE {
    ULTRA,
    SUPER,
    ALL
  }

  private GetAll() {
    throw new IllegalStateException(this.getClass().getName());
  }

  public static List<Map<String, Object>> allPeers() {
    return query(PEER_TYPE.ALL);
  }

  public static List<Map<String, Object>> superPeers() {
    return query(PEER_TYPE.SUPER);
  }

  public static List<Map<String, Object>> ultraPeers() {
    return query(PEER_TYPE.ULTRA);
  }

  /**
   * Opens its own connection and closes it on exit. Each peer type sets the cursor in exactly one
   * branch; an empty result returns null rather than an empty list, so callers must check for
   * null.
   */
  private static List<Map<String, Object>> query(PEER_TYPE peerType) {
    try(Connection conn = ConnStatic.getConn()) {

      Cursor<Map<String, Object>> cursor = null;

      if (peerType == PEER_TYPE.ALL) {
        cursor
          = r.table(getRdbDiscoverTable())
             .run(conn);
      }

      if (peerType == PEER_TYPE.ULTRA) {
        cursor
          = r.table(getRdbDiscoverTable())
             .filter(row -> row.g(getFieldPeerType()).eq(getPeerUltra()))
             .run(conn);
      }

      if (peerType == PEER_TYPE.SUPER) {
        cursor
          = r.table(getRdbDiscoverTable())
             .filter(row -> row.g(getFieldPeerType()).eq(getPeerSuper()))
             .run(conn);
      }

      // Reached only if a PEER_TYPE value matches none of the branches above.
      if (cursor == null) {
        return null;
      }

      List<Map<String, Object>> list = cursor.toList();

      if (CollectionUtils.isEmpty(list)) {
        return null;
      }

      filterNonEssential(list);

      Logger.debug(list);

      cursor.close();

      return list;
    }
  }

  /**
   * Mutates each map in place, dropping eight fields; Map.remove simply skips a key that a row
   * does not have.
   */
  private static void filterNonEssential(List<Map<String, Object>> list) {

    list.forEach((hmap) -> {
      hmap.remove(getFieldPeerXa());
      hmap.remove(getFieldPeerOdt());
      hmap.remove(getFieldPeerBcs());
      hmap.remove(getFieldPeerPkey());
      hmap.remove(getFieldPeerVinfo());
      hmap.remove(getFieldPeerTimestamp());
      hmap.remove(getFieldHistoryTimestamp());
      hmap.remove(getFieldPeerCachedImages());
    });
  }
}

/*
 * Static helpers read and write peer records in the RethinkDB discovery table, where each peer
 * document is looked up by its uuid. The listing methods filter on the peer type field and pluck a
 * fixed set of descriptive and address fields. The single-field getters and the IP setters address
 * a row by primary key, and the image-cache methods rewrite a peer's image list together with a
 * fresh block checksum. Methods without a Connection parameter open one from ConnStatic and close
 * it themselves, while methods that receive a Connection leave closing it to the caller.
 */
package com.prinetix.common.rdb;

import static com.rethinkdb.RethinkDB.r;
import static com.prinetix.common.rdb.Constants.*;

import com.rethinkdb.gen.exc.ReqlNonExistenceError;
import com.rethinkdb.net.Connection;
import com.rethinkdb.net.Cursor;
import com.prinetix.common.Block;
import com.prinetix.common.CachedDockerImages;
import com.prinetix.common.CachedImages;
import com.prinetix.common.Env;
import com.prinetix.common.ExceptionCause;
import com.prinetix.common.Terminal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

public final class DiscoverTbl {

  /**
   * Throwing here stops the class from being instantiated even through reflection, since it only
   * holds static helpers.
   */
  private DiscoverTbl() {
    throw new IllegalStateException(this.getClass().getName());
  }

  /**
   * Returns super peers reduced to eight fields; a connection failure or query error is logged and
   * yields an empty list, so callers never receive null.
   */
  public static List<Map<String, Object>> getSuperPeers() {
    try {
      try(Connection conn = ConnStatic.getConn()) { // Generics required here.
        try(Cursor<Map<String, Object>> cursor = r
          .table(getRdbDiscoverTable())
          .filter(row -> row.g(getFieldPeerType()).eq(getPeerSuper()))
          .pluck(getFieldPeerUUID(), getFieldPeerName(),
          getFieldPeerDescription(), getFieldPeerCountry(),
          getFieldPeerCity(), getFieldPeerRegion(),
          getFieldPublicIP(), getFieldPrivateIP())
          .run(conn)) {
          // The cursor is drained into a list before try-with-resources closes it and then the
          // connection.
          return cursor.toList();
        }
      }
    } catch (Exception e) {
      ExceptionCause.log(e);
      return new ArrayList<>();
    }
  }

  /**
   * Same query as getSuperPeers but matching the ultra peer type, with the same empty-list
   * fallback on error.
   */
  public static List<Map<String, Object>> getUltraPeers() {
    try {
      try(Connection conn = ConnStatic.getConn()) { // Generics required here.
        try(Cursor<Map<String, Object>> cursor = r.table(getRdbDiscoverTable())
           .filter(row -> row.g(getFieldPeerType()).eq(getPeerUltra()))
           .pluck(getFieldPeerUUID(), getFieldPeerName(), getFieldPeerDescription(),
           getFieldPeerCountry(), getFieldPeerCity(), getFieldPeerRegion(),
           getFieldPublicIP(), getFieldPrivateIP())
           .run(conn)) {
           return cursor.toList();
        }
      }
    } catch (Exception e) {
       ExceptionCause.log(e);
       return new ArrayList<>();
    }
  }

  /**
   * Sets the cached-images field on every row whose uuid field equals peerUuid, using a filter
   * rather than a primary-key get, so zero matching rows is not an error here. A null connection,
   * a null or empty list, or a blank uuid returns without touching the database; the caller keeps
   * ownership of conn.
   */
  public static void updateImageCache(Connection conn, final List<String> list, final String peerUuid) {

    if (conn == null || CollectionUtils.isEmpty(list) || StringUtils.isBlank(peerUuid)) {
      return;
    }

    Map<String, Object> result = r
      .table(getRdbDiscoverTable())
      .filter(r.hashMap(getFieldPeerUUID(), peerUuid))
      .update(r.hashMap(getFieldPeerCachedImages(), list))
      .run(conn);

    Utils.reportError(result, "DiscoverTbl:updateImageCache()", false);
  }

  public static boolean isTableEmpty() {
    return Utils.isTblEmpty(getRdbDiscoverTable());
  }

  /**
   * Only ReqlNonExistenceError is caught and logged; any other failure from table creation
   * propagates to the caller.
   */
  public static void createTable() {
    try(Connection conn = ConnStatic.getConn()) {
      Utils.createTbl(conn, getRdbDiscoverTable(), getRdbDb(), getFieldPeerUUID()); // Peer uuid is by default set as the index name.
    } catch (ReqlNonExistenceError e) {
      ExceptionCause.log(e);
    }
  }

  /**
   * Looks the peer up by primary key and plucks only the name; an empty plucked map falls through
   * to an empty string, as does a logged ReqlNonExistenceError.
   */
  public static String getPeerName(final String uuid) {
    try(Connection conn = ConnStatic.getConn()) {
      Map<String, Object> result = r
        .table(getRdbDiscoverTable())
        .get(uuid)
        .pluck(getFieldPeerName())
        .run(conn);

      if (MapUtils.isNotEmpty(result)) {
        Utils.reportError(result, "DiscoverTbl:getPeerName", true);
        return (String) result.get(getFieldPeerName());
      }
    } catch (ReqlNonExistenceError e) {
        ExceptionCause.log(e);
    }

    return "";
  }

  /**
   * Same lookup pattern as getPeerName, returning the private IP field or an empty string.
   */
  public static String getPrivateIPAddress(final String uuid) {
    try(Connection conn = ConnStatic.getConn()) {
      Map<String, Object> result = r
        .table(getRdbDiscoverTable())
        .get(uuid)
        .pluck(getFieldPrivateIP())
        .run(conn);

      if (MapUtils.isNotEmpty(result)) {
        Utils.reportError(result, "DiscoverTbl:getPrivateIPAddress", true);
        return (String) result.get(getFieldPrivateIP());
      }
    } catch (ReqlNonExistenceError e) {
        ExceptionCause.log(e);
    }

    return "";
  }

  /**
   * Same lookup pattern as getPeerName, returning the public IP field or an empty string.
   */
  public static String getPublicIPAddress(final String uuid) {
    try(Connection conn = ConnStatic.getConn()) {
      Map<String, Object> result = r
        .table(getRdbDiscoverTable())
        .get(uuid)
        .pluck(getFieldPublicIP())
        .run(conn);

      if (MapUtils.isNotEmpty(result)) {
        Utils.reportError(result, "DiscoverTbl:getPublicIPAddress", true);
        return (String) result.get(getFieldPublicIP());
      }
    } catch (ReqlNonExistenceError e) {
        ExceptionCause.log(e);
    }

    return "";
  }

  /**
   * Writes only the public IP field of the row with this primary key and leaves the other fields
   * as they are.
   */
  public static void updatePublicIPAddress(final String uuid, final String publicIPAddress) {
    try(Connection conn = ConnStatic.getConn()) {
      Map<String, Object> result = r
        .table(getRdbDiscoverTable())
        .get(uuid)
        .update(r.hashMap(getFieldPublicIP(), publicIPAddress))
        .run(conn);

      if (MapUtils.isNotEmpty(result)) {
        Utils.reportError(result, "DiscoverTbl:updatePublicIPAddress", true);
      }
    } catch (ReqlNonExistenceError e) {
        ExceptionCause.log(e);
    }
  }

  /**
   * Private-IP counterpart of updatePublicIPAddress, with the same error handling.
   */
  public static void updatePrivateIPAddress(final String uuid, final String privateIPAddress) {
    try(Connection conn = ConnStatic.getConn()) {
      Map<String, Object> result = r
        .table(getRdbDiscoverTable())
        .get(uuid)
        .update(r.hashMap(getFieldPrivateIP(), privateIPAddress))
        .run(conn);

      if (MapUtils.isNotEmpty(result)) {
        Utils.reportError(result, "DiscoverTbl:updatePrivateIPAddress", true);
      }
    } catch (ReqlNonExistenceError e) {
        ExceptionCause.log(e);
    }
  }

  /**
   * Runs only when the docker-entries environment flag is enabled. The full row is read first so
   * the block checksum can be computed over the record as it will look once the new docker listing
   * is in it; the write then sends just the listing and the checksum. A failure in the initial
   * read is not caught here, only a failure in the update.
   */
  public static void rdbDockerImagesUpdate(final Connection conn, final String peerUuid) {

    if (isEnabledDockerEntries()) {
      HashMap<String, Object> hmap
        = r.table(getRdbDiscoverTable())
                                      .get(peerUuid)
                                      .run(conn);

      if (hmap != null) {

        List<String> imageListing = CachedDockerImages.getDockerImagesListing();
        hmap.put(getFieldPeerDockerImages(), imageListing);

        // The checksum must come after the listing is stored in hmap, otherwise it would describe
        // the old listing.
        String bcs = Block.addBlockCheckSum(hmap);
        hmap.put(getFieldPeerBcs(), bcs);

        try {
          HashMap<String, Long> commitStatus
            = r.table(getRdbDiscoverTable())
                                             .get(peerUuid)
                                             .update(r.hashMap(getFieldPeerDockerImages(), imageListing).with(getFieldPeerBcs(), bcs))
                                             .run(conn);
          Logger.debug(commitStatus);
        } catch (Exception e) {
          ExceptionCause.log(e);
        }
      } else {
        Logger.debug(peerUuid + " was not found in discovery table.");
      }
    }
  }

  /**
   * Uses the caller's connection and leaves it open.
   */
  public static void peerICUpdate(final Connection conn, final String peerUuid) {
    rdbICUpdate(conn, peerUuid);
  }

  /**
   * Borrows a pooled connection and returns it in finally, so it goes back to the pool even when
   * the update throws.
   */
  public static void peerICUpdate(final ConnPool connPool, final String peerUuid) {
    Connection conn = connPool.getConnection();
    try {
      rdbICUpdate(conn, peerUuid);
    } finally {
      connPool.releaseConnection(conn);
    }
  }

  /**
   * Same read, checksum, then partial-update sequence as rdbDockerImagesUpdate, but for the local
   * cached-images listing and without an environment flag; an absent row prints a remedy on the
   * terminal instead of writing.
   */
  private static void rdbICUpdate(final Connection conn, final String peerUuid) { // ICUpdate: image cache update.

    HashMap<String, Object> hmap
      = r.table(getRdbDiscoverTable())
                                    .get(peerUuid)
                                    .run(conn);

    if (hmap != null) {

      // We fetch the listing of all local cached images.
      List<String> imageListing = CachedImages.getLocalCachedImagesListing();
      hmap.put(getFieldPeerCachedImages(), imageListing);

      // Computing the block checksum of the json entry.
      String bcs = Block.addBlockCheckSum(hmap);
      hmap.put(getFieldPeerBcs(), bcs);

      // Now that all values are in place, we commit this json entry in RDB.
      try {
        HashMap<String, Long> commitStatus
          = r.table(getRdbDiscoverTable())
                                     .get(peerUuid)
                                     .update(r.hashMap(getFieldPeerCachedImages(), imageListing).with(getFieldPeerBcs(), bcs))
                                     .run(conn);
        Logger.debug(commitStatus);
      } catch (Exception e) {
        ExceptionCause.log(e);
      }
    } else {
      Terminal.inst.printMessage("We couldn't find your peer uuid " + peerUuid);
      Terminal.inst.printMessage(
        "Remedy: please restart the discovery service: $ ." + com.prinetix.common.Constants.FS + "vfy cmd \"restart vfy-discovery-svc\"");
    }
  }

  /**
   * Builds the variable name from a char array and passes it to Env.getEnvBool with true as the
   * second argument.
   */
  private static boolean isEnabledDockerEntries() {
    final char[] ENV_ENABLE_DOCKER_ENTRIES = new char[]{'V', 'F', 'Y', '_', 'E', 'N', 'A', 'B', 'L', 'E', '_', 'D', 'O', 'C', 'K', 'E', 'R', '_', 'E', 'N', 'T', 'R', 'I', 'E', 'S'};
    return Env.getEnvBool(ENV_ENABLE_DOCKER_ENTRIES, true);
  }
}

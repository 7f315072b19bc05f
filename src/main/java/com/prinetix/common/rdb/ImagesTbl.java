/*
 * Stores the cached-image listing as one document in the images table, replacing it when it is
 * present and inserting it otherwise.
 */
package com.prinetix.common.rdb;

import static com.rethinkdb.RethinkDB.r;
import static com.prinetix.common.rdb.Constants.*;

import com.rethinkdb.net.Connection;
import com.prinetix.common.CachedImages;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public final class ImagesTbl {

  private ImagesTbl() {
    throw new IllegalStateException(this.getClass().getName());
  }

  /**
   * A null or empty list writes nothing. The document carries the images field name under the uns
   * field as a fixed marker alongside the list, and Utils.isKeyExist decides between replace and
   * insert.
   */
  public static void update(Connection conn, final List<String> list) {

    if (CollectionUtils.isEmpty(list)) {
      return;
    }

    if (Utils.isKeyExist(getFieldPeerCachedImages(), getRdbImagesTable())) {

      Map<String, Object> result = r
        .table(getRdbImagesTable())
        .replace(r.hashMap(getFieldPeerUns(), getFieldPeerCachedImages()).with(getFieldPeerCachedImages(), list))
        .run(conn);

      Utils.reportError(result, "ImagesTbl:update() replace", false);

    } else {

      Map<String, Object> result = r
        .table(getRdbImagesTable())
        .insert(r.hashMap(getFieldPeerUns(), getFieldPeerCachedImages()).with(getFieldPeerCachedImages(), list))
        .run(conn);

        Utils.reportError(result, "ImagesTbl:update() insert", false);
    }
  }

  /**
   * Opens its own connection, which is closed when the block ends.
   */
  public static void updateLocalTable() {
    try(Connection conn = ConnStatic.getConn()) {
      update(conn, CachedImages.getCachedImagesListing());
    }

  }
}

/*
 * Publishes the local cached-image listing to the images table and, unless an environment flag
 * switches it off, to this peer's discovery record, with both writes going over one connection.
 */
package com.prinetix.common.rdb;

import static com.prinetix.common.rdb.Constants.getFieldPeerLocalAddress;

import com.rethinkdb.net.Connection;
import com.prinetix.common.CachedImages;
import com.prinetix.common.Env;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class ImageCache {

  private ImageCache() {
    throw new IllegalStateException(this.getClass().getName());
  }

  /**
   * The peer uuid is read from the native peer-service properties file. A blank uuid or an empty
   * listing skips both writes, and the connection is closed after them.
   */
  public static void update() {
     String peerUuid = com.prinetix.common.Utils.getProperty(com.prinetix.common.Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE, getFieldPeerLocalAddress());

     if (StringUtils.isNotBlank(peerUuid)) {

       final List<String> list = CachedImages.getCachedImagesListing();

       if (CollectionUtils.isNotEmpty(list)) {

         try(Connection conn = ConnStatic.getConn()) {
           ImagesTbl.update(conn, list);
           if (isEnabledICUpdates()) {
             // Updates only the table's image cache list entry for the local peer instance.
             DiscoverTbl.updateImageCache(conn, list, peerUuid);
           }
         }
       }
     }
  }

  /**
   * Same environment-flag pattern as the docker-entries check in DiscoverTbl, passing true as the
   * second argument.
   */
  private static boolean isEnabledICUpdates() {
    final char[] ENV_ENABLE_IC_UPDATES = new char[]{'V', 'F', 'Y', '_', 'E', 'N', 'A', 'B', 'L', 'E', '_', 'I', 'C', '_', 'U', 'P', 'D', 'A', 'T', 'E', 'S'};
    return Env.getEnvBool(ENV_ENABLE_IC_UPDATES, true);
  }
}

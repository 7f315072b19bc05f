package com.prinetix.common.rdb;

import static com.rethinkdb.RethinkDB.r;

import com.rethinkdb.net.Connection;
import com.rethinkdb.net.Cursor;
import com.prinetix.common.Env;
import com.prinetix.common.Terminal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

/**
 *   <p>
 *   Searches RDB for container image names, cached files, etc.
 *   </p>
 *   <p>
 *   Collection returned has key = UUID of peer.
 *   List of Strings containing lines that correspond to the search criteria.
 */

public final class Search {

    // SUPPRESS CHECKSTYLE DesignForExtension
    private Search() {
        // Throwing here blocks instantiation even through reflection, so the class stays a holder
        // of static methods.
        throw new IllegalStateException(this.getClass().getName());
    }

    /**
     * Search through RDB discover table for regex regexSearch in the
     * peer's cached image list.
     *
     * @param regexSearch Regex to search the RDB Fields against
     *
     * @return Collection of Lists.
     *
     */
    public static Map<String, List<String>> getImageCacheListByUuid(String regexSearch) {

        Map<String, List<String>> peerUuidList = new HashMap<>();

        // The database keeps whole peer documents in which any cached image matches; the rescan
        // below keeps only the matching entries of each document.
        List<Map<String, Object>> list = regexFieldCachedImages(regexSearch);

        if (CollectionUtils.isNotEmpty(list)) {
            list.forEach(hmap -> {
                // A later row with the same peer UUID replaces an earlier one in the map.
                String          peerUUID = (String) com.prinetix.common.Utils.getMapValue(hmap,
                                                                       Constants.getFieldPeerUUID());
                List<String>    listItems = scanListForRecord((List<String>)com.prinetix.common.Utils.getMapValue(hmap,
                                                                                              Constants.getFieldPeerCachedImages()),
                                                                                              regexSearch);

                // Peers left with no matching entries are dropped here, while getDockerListByUuid
                // keeps them with an empty list.
                if (CollectionUtils.isNotEmpty(listItems)) {
                    peerUuidList.put(peerUUID, listItems);
                }
            });
        }

       return peerUuidList;
    }

    /**
     * Search through RDB discover table for regex regexSearch in the
     * peer's cached image list.
     *
     * @param regexSearch Regex to search the RDB Fields against
     *
     * @return List of Maps.  The corresponding Map for each matched item
     *
     */
    public static List<Map<String, Object>>  getImageCacheMaps(String regexSearch) {
       return regexFieldCachedImages(regexSearch);
    }

    /**
     * Search through RDB for regex regexSearch in the CachedImage
     *
     * @param regexSearch Regex to search the RDB Fields against
     *
     * @return List of Cached images (sets) containing the regex, up to the result limit.
     *
    */
    private static List<Map<String, Object>> regexFieldCachedImages(String regexSearch) {

        try (Connection conn = ConnStatic.getConn()) {

            // The orderBy index is named after the field it sorts on. contains() with a predicate
            // is true when any element of the array matches. The limit caps documents, not matched
            // entries.
            final Cursor<Map<String, Object>> cursor =
                    r.table(Constants.getRdbDiscoverTable())
                        .orderBy().optArg(Constants.getIndex(), Constants.getFieldPeerCachedImages())
                        .filter(row -> row.g(Constants.getFieldPeerCachedImages()).contains(tag -> tag.match(regexSearch)))
                        .limit(getResultLimit())
                        .run(conn);

            // toList drains the cursor before it is closed and before the connection closes at the
            // end of the try.
            final List<Map<String, Object>> list = cursor.toList();

            cursor.close();

            return list;
        }
    }

    /**
     * Search through RDB discovery docker images field (Xa field) for regex.
     *
     * @param regexSearch Regex to search the RDB Fields against
     *
     * @return  list of Docker images (sets) containing the regex, up to the result limit.
     *
     */
     public static List<Map<String, Object>>    getDockerImageMaps(String regexSearch) {
        return regexFieldDockerImages(regexSearch);
     }

    /**
     * Like getDockerImageMaps but packed into a Map like getImageCacheListByUuid() is.
     *
     * @param regexSearch Regex to search the RDB Fields against
     *
     * @return  Map of peer UUID to the matching Docker images.
     *
     */
    public static Map<String, List<String>>      getDockerListByUuid(String regexSearch) {

        final Map<String, List<String>> peerUuidList = new HashMap<>();

        final List<Map<String, Object>> list = regexFieldDockerImages(regexSearch);

        if (CollectionUtils.isNotEmpty(list)) {
            list.forEach(hmap -> {
                final String          peerUUID = (String) com.prinetix.common.Utils.getMapValue(hmap, Constants.getFieldPeerUUID());
                final List<String>    listItems = scanListForRecord((List<String>)com.prinetix.common.Utils
                        .getMapValue(hmap, Constants.getFieldPeerXa()), regexSearch);

                // Every returned document is added, even when the rescan finds no entry, so
                // printQuery can print a header with no items under it.
                peerUuidList.put(peerUUID, listItems);
            });
        }

        return peerUuidList;
    }

    /**
     * Search through RDB discovery docker images field (Xa field) for regex.
     *
     * @param regexSearch Regex to search the RDB Fields against
     *
     * @return List of Docker images (sets) containing the regex, up to the result limit.
     *
     */
    public static List<Map<String, Object>> regexFieldDockerImages(String regexSearch) {

        try (Connection conn = ConnStatic.getConn()) {

            final Cursor<Map<String, Object>> cursor =
                    r.table(Constants.getRdbDiscoverTable())
                        .orderBy().optArg(Constants.getIndex(), Constants.getFieldPeerXa())
                        .filter(row -> row.g(Constants.getFieldPeerXa()).contains(tag -> tag.match(regexSearch)))
                        .limit(getResultLimit())
                        .run(conn);

            final List<Map<String, Object>> list = cursor.toList();

            cursor.close();

            return list;
        }
    }

   /*
    *  -------------------
    *   Print section.
    *  -------------------
    */
    /**
     *  Prints the search results.
     *
     *  Prints the search results of the docker images and image caches search results.
     *
     *  @param queryResults  Map with key being the peerUUID and the list of
     *                       results of the search.
     *
     */
    public static void printQuery(Map<String, List<String>> queryResults) {

        if (MapUtils.isNotEmpty(queryResults)) {

            for (final Map.Entry<String, List<String>> entry : queryResults.entrySet()) {

                // The blank separator is printed for every peer, even one whose header lookup then
                // fails.
                Terminal.inst.printMessage("");

                final String headerInfo = getInfoHeader(entry.getKey());

                // A null header (lookup failed or peer missing) skips that peer's items entirely.
                if (StringUtils.isNotBlank(headerInfo)) {

                    Terminal.inst.printMessage(headerInfo);

                    final List<String> list = entry.getValue();

                    for (final String item : list) {
                      Terminal.inst.printMessage(item);
                    }
                }
            }
        }
    }

    /**
     * Header info that is printed above individual entry
     *
     * @param uuid  uuid to search on
     *
     * @return      formatted header info OR null if query fails
     *
     */
    private static String getInfoHeader(String uuid) {

        // Each header opens its own connection, so printing N peers costs N extra queries.
        try (Connection conn = ConnStatic.getConn()) {
            // default_("") turns the error from a missing document into an empty string, which the
            // first branch below detects.
            Object obj = r.table(Constants.getRdbDiscoverTable())
                             .get(uuid)
                             .pluck(Constants.getFieldPeerName(), Constants.getFieldPublicIP(), Constants.getFieldPrivateIP())
                             .default_("")
                             .run(conn);

            if ((obj instanceof String) && (StringUtils.isBlank((String) obj))) {
                Logger.info("Error object returned null or empty: " + uuid);
                return null;
            } else if  (obj instanceof HashMap) {
                return  "Peer name :  " + com.prinetix.common.Utils.getMapValue((HashMap<String, Object>) obj, Constants.getFieldPeerName()) + com.prinetix.common.Constants.NL
                        + "Private IP:  " + com.prinetix.common.Utils.getMapValue((HashMap<String, Object>) obj, Constants.getFieldPrivateIP()) + com.prinetix.common.Constants.NL
                        + "Public IP :  "+ com.prinetix.common.Utils.getMapValue((HashMap<String, Object>) obj, Constants.getFieldPublicIP()) + com.prinetix.common.Constants.NL
                        + "Peer UUID :  " + uuid + com.prinetix.common.Constants.NL
                        + "------------------------------------------------------------";

            }
            return null;
        } catch (Exception e) {
            Logger.error("UUID is " + uuid);
            Logger.error(e);
        }
        return null;
    }

    /**
     * Scans a list of items for an item matching the regex searchItem.
     *
     * @param list           List - contains paths to items, typically on remote systems
     * @param regexSearch    regular expression to search for in the list
     *
     *
     * @return List of those items in list that matched the regexSearch
     */
    public static List<String> scanListForRecord(List<String> list, String regexSearch) {

        final List<String> resultList = new ArrayList<>();
        // An invalid regex throws PatternSyntaxException here, after the database query has
        // already run.
        final Pattern pattern = Pattern.compile(regexSearch);

        // A null list throws NullPointerException.
        for (final String item : list) {

            // find() matches anywhere in the item, so "nginx" matches "library/nginx:latest".
            if (pattern.matcher(item).find()) {
                resultList.add(item);
            }
        }
        return resultList;
    }

   /*
    *    Configuration / static variables.
    */

    /**
     * Arbitrary Limit the number of search result if no limit is
     * specified as an environment variable VFY_RDB_RESULT_LIMIT
     */
    private static final int DFLT_RESULT_LIMIT = 100;

    /**
     * Environment variable to set specific query limit
     */
    private static final char[] ENV_RESULT_LIMIT = {'V', 'F', 'Y', '_', 'R', 'D', 'B', '_', 'R', 'E', 'S', 'U', 'L', 'T', '_', 'L', 'I', 'M', 'I', 'T'};

    /**
     * Falls back to 100 when the environment variable is not set.
     */
    private static long  getResultLimit() {
        return Env.getEnvLong(ENV_RESULT_LIMIT, DFLT_RESULT_LIMIT);
    }
}

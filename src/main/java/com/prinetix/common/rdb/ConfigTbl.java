package com.prinetix.common.rdb;

import com.google.common.collect.Maps;
import com.rethinkdb.RethinkDB;
import com.rethinkdb.gen.exc.ReqlNonExistenceError;
import com.rethinkdb.net.Connection;
import com.prinetix.common.ExceptionCause;
import com.prinetix.common.KVPairs;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections4.MapUtils;

/**
 * Writes each peer configuration, read from a properties file, to the config table.
 */
public final class ConfigTbl {

    private ConfigTbl() { throw new IllegalStateException(this.getClass().getName()); }

    /**
     * Stores one record shaped {peerUns field: key, key: propertiesMap}. A ReqlNonExistenceError
     * is logged and swallowed; other failures propagate. The connection is closed when the try
     * block ends.
     */
    public static void insertKeysToTable(final Map<String, String> propertiesMap, String keyPropertiesFilePathname) {

        try (Connection conn = ConnStatic.getConn()) {
            Map<String, Object> result = RethinkDB.r
                    .table(Constants.getRdbConfigTable())
                    .insert(
                            RethinkDB.r
                                    .hashMap(Constants.getFieldPeerUns(), keyPropertiesFilePathname)
                                    .with(keyPropertiesFilePathname, propertiesMap)
                    )
                    .run(conn);

            Utils.reportError(result, "ConfigTbl:insertKeysToTable()", true);
        } catch (ReqlNonExistenceError ex) {
            ExceptionCause.log(ex);
        }
    }

    public static void replaceKeysToTable(final Map<String, String> propertiesMap, String keyPropertiesFilePathname) {

        // get(key) looks the record up by primary key. The peerUns field written on insert must
        // therefore be the table's primary key for replace to reach the same record. The whole
        // record is swapped, so properties no longer present are dropped.
        try (Connection conn = ConnStatic.getConn()) {
            Map<String, Object> result = RethinkDB.r
                    .table(Constants.getRdbConfigTable())
                    .get(keyPropertiesFilePathname)
                    .replace(
                            RethinkDB.r
                                    .hashMap(Constants.getFieldPeerUns(), keyPropertiesFilePathname)
                                    .with(keyPropertiesFilePathname, propertiesMap)
                    )
                    .run(conn);

            Utils.reportError(result, "ConfigTbl:replaceKeysToTable()", true);
        } catch (ReqlNonExistenceError ex) {
            ExceptionCause.log(ex);
        }
    }

    /**
     * For configuration data stored into RDB without encryption.
     *
     * @param propertiesFilePathname name of the config file, e.g. "my.properties"; its base name, minus suffix, is used as the peerUns
     */
    public static void init(final String propertiesFilePathname) {
        String keyPropertiesFilePathname = uniqueKey(propertiesFilePathname);

        KVPairs propertiesObj = new KVPairs(propertiesFilePathname);
        Properties properties = propertiesObj.getProperties();

        // A missing or empty properties file writes nothing.
        if (MapUtils.isNotEmpty(properties)) {
            // Maps.fromProperties returns an immutable map. Copying it into a HashMap is what lets
            // the removals below work.
            Map<String, String> propertiesMap = Maps.newHashMap(Maps.fromProperties(properties));

            // the local entries are not stored
            propertiesMap.remove("local");
            propertiesMap.remove("locals");

            ConfigTbl.update(propertiesMap, keyPropertiesFilePathname);
        }
    }

    /**
     * @param propertiesMap with the up-to-date key/value pairs
     * @param keyPropertiesFilePathname key of the record in the config table
     */
    public static void update(final Map<String, String> propertiesMap, String keyPropertiesFilePathname) {
        // Replaces when the key is already in the table and inserts otherwise, so repeated init
        // calls keep one record per key.
        if (Utils.isKeyExist(keyPropertiesFilePathname, Constants.getRdbConfigTable())) {
            // replace old info as it is identified by peerUns
            replaceKeysToTable(propertiesMap, keyPropertiesFilePathname);
        } else {
            // initial store, create a new record as there is not yet old info with same peerUns
            insertKeysToTable(propertiesMap, keyPropertiesFilePathname);
        }
    }

    /**
     * For example, "conf/my.properties" gives "my". Files with the same base name in different
     * directories share one record.
     */
    public static String uniqueKey(final String propertiesFilePathname) {
        return com.prinetix.common.Utils.getFilenameNoExtension(com.prinetix.common.Utils.getFilenameOnly(propertiesFilePathname));
    }
}

/*
 * Keeps the names this code uses to reach a RethinkDB store (database and table names, document
 * field names, peer states, write-result keys and write options) and hands each one out through a
 * static getter. Most names are stored as char arrays and turned into a new String on every call,
 * while a few write-result keys and durability options are plain String constants. The class
 * cannot be instantiated, so all access is static. A reflective helper prints each private array
 * beside its field name, which lists the stored values without calling every getter.
 */
package com.prinetix.common.rdb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

/**
 * Declared final with a throwing private constructor, so it can be neither subclassed nor
 * instantiated; every member is used through the class name.
 */
public final class Constants {

    //tables
    public static final char[] USERS = {'u','s','e','r','s'};
    /**
     * These three arrays and RDB_RETHINKDB are public, so callers may read them directly as well
     * as through their getters; because they are not private, printKeyValues never lists them.
     */
    public static final char[] ADMIN = {'a','d','m','i','n'};
    public static final char[] PASSWD = {'p','a','s','s','w','o','r','d'};

    //common
    public static final char[] RDB_RETHINKDB = {'r','e','t','h','i','n','k','d','b'};

    /**
     * Returned whole by getU1P1; the semicolon is part of the stored value and nothing in this
     * class splits on it.
     */
    private static final char[] U1P1 = {'u','1',';','p','1'};
    private static final char[] FIELD_HISTORY_TIMESTAMP = {'t','i','m','e','_','s','t','a','m','p'};
    /**
     * Uses dots rather than underscores, unlike most names here, and getPeerConnectionLimit
     * returns it as written.
     */
    private static final char[] CONNECTION_LIMIT = {'c','o','n','n','e','c','t','i','o','n','.','l','i','m','i','t'};
    private static final char[] NONE = {'n','o','n','e'};
    private static final char[] INDEX = {'i','n','d','e','x'};
    private static final char[] ULTRA = {'u','l','t','r','a'};
    private static final char[] SUPER = {'s','u','p','e','r'};
    /**
     * Peer state words are upper case, while ERRORS below is lower case; getErrors and
     * getRdbStatusError both build their result from that same ERRORS array, so they always return
     * equal strings.
     */
    private static final char[] ONLINE = {'O','N','L','I','N','E'};
    private static final char[] UPDATE = {'U','P','D','A','T','E'};
    private static final char[] ERRORS = {'e','r','r','o','r','s'};
    private static final char[] OFFLINE = {'O','F','F','L','I','N','E'};
    private static final char[] COMPROMISED = {'C','O','M','P','R','O','M','I','S','E','D'};

    //database
    private static final char[] VFY_DB = {'v','f','y','_','d','b'};
    private static final char[] VFY_CONFIG_TBL = {'c','o','n','f','i','g','_','t','b','l'};
    private static final char[] VFY_STATUS_TBL = {'s','t','a','t','u','s','_','t','b','l'};
    private static final char[] VFY_IMAGES_TBL = {'i','m','a','g','e','s','_','t','b','l'};
    private static final char[] VFY_HISTORY_TBL = {'h','i','s','t','o','r','y','_','t','b','l'};
    private static final char[] VFY_DISCOVER_TBL = {'d','i','s','c','o','v','e','r','_','t','b','l'};

    //db status
    private static final char[] SKIPPED = {'S','K','I','P','P','E','D'};
    private static final char[] DELETED = {'D','E','L','E','T','E','D'};
    private static final char[] INSERTED = {'I','N','S','E','R','T','E','D'};
    private static final char[] REPLACED = {'R','E','P','L','A','C','E','D'};
    private static final char[] UNCHANGED = {'U','N','C','H','A','N','G','E','D'};

    //db constants
    private static final char[] NEW_VAL = {'n','e','w','_','v','a','l'};
    private static final char[] OLD_VAL = {'o','l','d','_','v','a','l'};
    private static final char[] RDB_ID = {'i','d'};

    //db functions
    private static final char[] RDB_DELETE = {'d','e','l','e','t','e'};
    private static final char[] RDB_UPDATE = {'u','p','d','a','t','e'};
    private static final char[] RDB_REPLACE = {'r','e','p','l','a','c','e'};
    private static final char[] RDB_CONFLICT = {'c','o','n','f','l','i','c','t'};
    private static final char[] RDB_ADDMODIFY = {'a','d','d','m','o','d','i','f','y'};
    private static final char[] RDB_COMMIT = {'r','d','b','_','c','o','m','m','i','t'};

    //peer table
    private static final char[] FIELD_VFY_PEER_SVC = {'v','f','y','-','p','e','e','r','-','s','v','c'};
    /**
     * peer_xb and peer_xa each back two getters: getFieldPeerXb and getFieldPeerSystemInfo both
     * return peer_xb, and getFieldPeerXa and getFieldPeerDockerImages both return peer_xa.
     */
    private static final char[] FIELD_PEER_XB = {'p','e','e','r','_','x','b'};
    private static final char[] FIELD_PEER_XA = {'p','e','e','r','_','x','a'};
    private static final char[] FIELD_PEER_BCS = {'p','e','e','r','_','b','c','s'};
    private static final char[] FIELD_PEER_ODT = {'p','e','e','r','_','o','d','t'};
    private static final char[] FIELD_PEER_UNS = {'p','e','e','r','_','u','n','s'};
    private static final char[] FIELD_PEER_ISP = {'p','e','e','r','_','i','s','p'};
    private static final char[] FIELD_PEER_NAME = {'p','e','e','r','_','n','a','m','e'};
    private static final char[] FIELD_PEER_UUID = {'p','e','e','r','_','u','u','i','d'};
    private static final char[] FIELD_PEER_TYPE = {'p','e','e','r','_','t','y','p','e'};
    private static final char[] FIELD_PEER_PKEY = {'p','e','e','r','_','p','k','e','y'};
    private static final char[] FIELD_PEER_INFO = {'p','e','e','r','_','i','n','f','o'};
    private static final char[] FIELD_PEER_CITY = {'p','e','e','r','_','c','i','t','y'};
    private static final char[] FIELD_PEER_GROUP = {'p','e','e','r','_','g','r','o','u','p'};
    /**
     * Returned by getFieldUltraPeerUUID, so that getter yields peer_ultra, not a name containing
     * uuid.
     */
    private static final char[] FIELD_PEER_ULTRA = {'p','e','e','r','_','u','l','t','r','a'};
    private static final char[] FIELD_PEER_VINFO = {'p','e','e','r','_','v','i','n','f','o'};
    private static final char[] FIELD_PEER_REGION = {'p','e','e','r','_','r','e','g','i','o','n'};
    private static final char[] FIELD_PEER_IMAGES = {'p','e','e','r','_','i','m','a','g','e','s'};
    private static final char[] FIELD_PEER_HOSTOS = {'p','e','e','r','_','h','o','s','t','o','s'};
    private static final char[] FIELD_PEER_STATUS = {'p','e','e','r','_','s','t','a','t','u','s'};
    private static final char[] FIELD_PEER_MITOSIS = {'p','e','e','r','_','m','i','t','o','s','i','s'};
    private static final char[] FIELD_PEER_CACHEDIMAGES = {'p','e','e','r','_','i','m','a','g','e','s'};
    private static final char[] FIELD_PEER_MACADDR = {'p','e','e','r','_','m','a','c','a','d','d','r'};
    private static final char[] FIELD_PEER_COUNTRY = {'p','e','e','r','_','c','o','u','n','t','r','y'};
    private static final char[] FIELD_PEER_LOCATION = {'p','e','e','r','_','l','o','c','a','t','i','o','n'};
    private static final char[] FIELD_PEER_PUBLICIP = {'p','e','e','r','_','p','u','b','l','i','c','i','p'};
    private static final char[] FIELD_PEER_TIMESTAMP = {'p','e','e','r','_','t','i','m','e','s','t','a','m','p'};
    private static final char[] FIELD_PEER_BIRTHDATE = {'p','e','e','r','_','b','i','r','t','h','d','a','t','e'};
    private static final char[] FIELD_PEER_PRIVATEIP = {'p','e','e','r','_','p','r','i','v','a','t','e','i', 'p'};
    /**
     * This and FIELD_PEER_LOCAL_ADDRESS use dots where the other peer fields use underscores, and
     * this value is spelled pubaliases.
     */
    private static final char[] FIELD_PEER_PUBALIAS = {'p','e','e','r','.','p','u','b','a','l','i','a','s','e','s'};
    private static final char[] FIELD_PEER_DESCRIPTION = {'p','e','e','r','_','d','e','s','c','r','i','p','t','i','o','n'};
    private static final char[] FIELD_PEER_BLOCK_STATUS = {'p','e','e','r','_','b','l','o','c','k','s','t','a','t','u','s'};
    private static final char[] FIELD_PEER_DOCKER_REGEX = {'p','e','e','r','_','d','o','c','k','e','r','_','r','e','g','e','x'};
    private static final char[] FIELD_PEER_IMAGES_REGEX = {'p','e','e','r','_','i','m','a','g','e','s','_','r','e','g','e','x'};
    private static final char[] FIELD_PEER_LOCAL_ADDRESS = {'p','e','e','r','.','l','o','c','a','l','.','a','d','d','r','e','s','s'};

    /**
     * Plain String constants, unlike the arrays above; the lower-case status names match the
     * counter keys of a RethinkDB write result, first_error is that result's first error message
     * key, and hard and soft are values for its durability option. Being public, none of them is
     * listed by printKeyValues.
     */
    public static final String RDB_HARD = "hard";
    public static final String RDB_SOFT = "soft";
    public static final String RDB_ERRORS = "errors";
    public static final String RDB_DELETED = "deleted";
    public static final String RDB_SKIPPED = "skipped";
    public static final String RDB_INSERTED = "inserted";
    public static final String RDB_REPLACED = "replaced";
    public static final String RDB_UNCHANGED = "unchanged";
    public static final String RDB_DURABILITY = "durability";
    public static final String RDB_FIRST_ERROR = "first_error";

    /**
     * Throws with the class name as message, so even a reflective call to this constructor fails.
     */
    private Constants() {
        throw new IllegalStateException(this.getClass().getName());
    }

    /**
     * Each getter copies its array into a new String through String.valueOf(char[]) on every call,
     * so callers get equal but separately built strings; compare them with equals, not ==.
     */
    public static String getRdbRethinkDB() {return String.valueOf(RDB_RETHINKDB);}
    public static String getRdbTableUsers() {return String.valueOf(USERS);}
    public static String getRdbTableUserAdmin() {return String.valueOf(ADMIN);}
    public static String getRdbTableUserAdminPasswd() {return String.valueOf(PASSWD);}
    
    public static String getU1P1() {return String.valueOf(U1P1);}
    public static String getIndex() {return String.valueOf(INDEX);}
    public static String getNone() {return String.valueOf(NONE);}
    public static String getPeerUltra() {return String.valueOf(ULTRA);}
    public static String getPeerSuper() {return String.valueOf(SUPER);}
    public static String getErrors() {return String.valueOf(ERRORS);}

    public static String getPeerOnline() {return String.valueOf(ONLINE);}
    public static String getPeerOffline() {return String.valueOf(OFFLINE);}
    public static String getPeerCompromised() {return String.valueOf(COMPROMISED);}
    public static String getPeerUpdate() {return String.valueOf(UPDATE);}
    public static String getPeerConnectionLimit() {return String.valueOf(CONNECTION_LIMIT);}

    public static String getRdbNewVal() {return String.valueOf(NEW_VAL);}
    public static String getRdbOldVal() {return String.valueOf(OLD_VAL);}
    public static String getRdbId() {return String.valueOf(RDB_ID);}
    public static String getRdbStatusError() {return String.valueOf(ERRORS);}
    public static String getRdbStatusSkipped() {return String.valueOf(SKIPPED);}
    public static String getRdbStatusDeleted() {return String.valueOf(DELETED);}
    public static String getRdbStatusInserted() {return String.valueOf(INSERTED);}
    public static String getRdbStatusReplaced() {return String.valueOf(REPLACED);}
    public static String getRdbStatusUnchanged() {return String.valueOf(UNCHANGED);}

    public static String getRdbDb() {return String.valueOf(VFY_DB);}
    /**
     * RDB_HARD, RDB_SOFT and RDB_DURABILITY are already Strings, so String.valueOf returns that
     * same instance rather than building a copy.
     */
    public static String getRdbHard() {return String.valueOf(RDB_HARD);}
    public static String getRdbSoft() {return String.valueOf(RDB_SOFT);}
    public static String getRdbDurability() {return String.valueOf(RDB_DURABILITY);}
    public static String getRdbStatusTable() {return String.valueOf(VFY_STATUS_TBL);}
    public static String getRdbImagesTable() {return String.valueOf(VFY_IMAGES_TBL);}
    public static String getRdbDiscoverTable() {return String.valueOf(VFY_DISCOVER_TBL);}
    public static String getRdbConfigTable() {return String.valueOf(VFY_CONFIG_TBL);}
    public static String getRdbHistoryTable() {return String.valueOf(VFY_HISTORY_TBL);}

    public static String getRdbDelete() {return String.valueOf(RDB_DELETE);}
    public static String getRdbUpdate() {return String.valueOf(RDB_UPDATE);}
    public static String getRdbAddModify() {return String.valueOf(RDB_ADDMODIFY);}
    public static String getRdbCommit() {return String.valueOf(RDB_COMMIT);}
    public static String getRdbConflict() {return String.valueOf(RDB_CONFLICT);}
    public static String getRdbReplace() {return String.valueOf(RDB_REPLACE);}

    public static String getFieldVfyPeerSvc() {return String.valueOf(FIELD_VFY_PEER_SVC);}
    public static String getFieldPeerPubAliases() {return String.valueOf(FIELD_PEER_PUBALIAS);}
    public static String getFieldPeerImagesRegex() {return String.valueOf(FIELD_PEER_IMAGES_REGEX);}

    public static String getFieldPeerImages() {return String.valueOf(FIELD_PEER_IMAGES);}
    public static String getFieldPeerPkey() {return String.valueOf(FIELD_PEER_PKEY);}
    public static String getFieldPeerOdt() {return String.valueOf(FIELD_PEER_ODT);}
    public static String getFieldHistoryTimestamp() {return String.valueOf(FIELD_HISTORY_TIMESTAMP);}
    public static String getFieldPeerXa() {return String.valueOf(FIELD_PEER_XA);}
    public static String getFieldPeerXb() {return String.valueOf(FIELD_PEER_XB);}
    public static String getFieldPeerInfo() {return String.valueOf(FIELD_PEER_INFO);}
    public static String getFieldPeerVinfo() {return String.valueOf(FIELD_PEER_VINFO);}
    public static String getFieldPeerHostOS() {return String.valueOf(FIELD_PEER_HOSTOS);}
    public static String getFieldPeerBirthdate() {return String.valueOf(FIELD_PEER_BIRTHDATE);}

    public static String getFieldPeerMitosis() {return String.valueOf(FIELD_PEER_MITOSIS);}
    public static String getFieldPeerSystemInfo() {return String.valueOf(FIELD_PEER_XB);}
    public static String getFieldPeerDockerImages() {return String.valueOf(FIELD_PEER_XA);}
    public static String getFieldPeerCachedImages() {return String.valueOf(FIELD_PEER_CACHEDIMAGES);}
    public static String getFieldPeerStatus() {return String.valueOf(FIELD_PEER_STATUS);}
    public static String getFieldPeerBcs() {return String.valueOf(FIELD_PEER_BCS);}
    public static String getFieldPeerTimestamp() {return String.valueOf(FIELD_PEER_TIMESTAMP);}
    public static String getFieldPeerUns() {return String.valueOf(FIELD_PEER_UNS);}
    public static String getFieldPeerLocalAddress() {return String.valueOf(FIELD_PEER_LOCAL_ADDRESS);}

    public static String getFieldPeerUUID() {return String.valueOf(FIELD_PEER_UUID);}
    public static String getFieldUltraPeerUUID() {return String.valueOf(FIELD_PEER_ULTRA);}
    public static String getFieldPeerType() {return String.valueOf(FIELD_PEER_TYPE);}
    public static String getFieldPeerMacAddr() {return String.valueOf(FIELD_PEER_MACADDR);}
    public static String getFieldPublicIP() {return String.valueOf(FIELD_PEER_PUBLICIP);}
    public static String getFieldPrivateIP() {return String.valueOf(FIELD_PEER_PRIVATEIP);}
    public static String getFieldPeerCity() {return String.valueOf(FIELD_PEER_CITY);}
    public static String getFieldPeerRegion() {return String.valueOf(FIELD_PEER_REGION);}
    public static String getFieldPeerCountry() {return String.valueOf(FIELD_PEER_COUNTRY);}
    public static String getFieldPeerLocation() {return String.valueOf(FIELD_PEER_LOCATION);}
    public static String getFieldPeerISP() {return String.valueOf(FIELD_PEER_ISP);}
    public static String getFieldPeerName() {return String.valueOf(FIELD_PEER_NAME);}
    public static String getFieldPeerGroup() {return String.valueOf(FIELD_PEER_GROUP);}
    public static String getFieldPeerDescription() {return String.valueOf(FIELD_PEER_DESCRIPTION);}
    public static String getFieldPeerBlockStatus() {return String.valueOf(FIELD_PEER_BLOCK_STATUS);}

    /**
     * Collects every private field declared on this class, which here means each private char
     * array; getDeclaredFields gives no guaranteed order, so the printed list may come out in any
     * order. Public and inherited fields are left out.
     */
    private static List<Field> getKeyValues() {
        List<Field> privateFields = new ArrayList<>();
        Field[] allFields = Constants.class.getDeclaredFields();
        for (Field field : allFields) {
            if (Modifier.isPrivate(field.getModifiers())) {
                privateFields.add(field);
            }
        }
        return privateFields;
    }

    /**
     * Writes one line per private field to standard output in the form NAME = value, for example
     * VFY_DB = vfy_db.
     */
    public static void printKeyValues() {
        try {
            List<Field> fields = getKeyValues();
            for (Field field : fields) {
                // Lifts the Java access check so the private field can be read by reflection.
                field.setAccessible(true);
                String key = field.getName();
                // The fields are static, so the object passed to get is not used. The cast to
                // char[] holds only while every private field is a char array; a private field of
                // another type would throw ClassCastException, which the catch below does not
                // handle.
                String value = String.valueOf((char[])field.get(Constants.class));
                System.out.println(key + " = " + value);
            }
        }
        catch (IllegalAccessException e) {
            // An access failure is logged through tinylog and ends the loop, so fields after the
            // failing one are not printed.
            Logger.error(e);
        }
    }
}

/*
 * Supplies the database name, user, password, host, port and certificate path for ConnStatic. Each
 * value is kept as a char array and turned into a new String on every getter call.
 */
package com.prinetix.common.rdb;

/**
 * Holds the DB connect parameters as character arrays.
 */
public final class ConnectObf {
    private static final char[] VFY_DB = {'v','f','y','_','d','b'};
    private static final char[] ADMIN_USERID = {'a','d','m','i','n'};
    private static final char[] RETHINKDB_CLIENT_PORT = {'2','8','0','1','5'};
    private static final char[] LOCALHOST = {'l','o','c','a','l','h','o','s','t'};
    private static final char[] ADMIN_PASSWD = {'C','H','A','N','G','E','_','M','E'};
    private static final char[] CERT_PATH = {'/','v','a','r','/','o','p','t','/','c','e','r','t','.','p','e','m'};

    private ConnectObf() { throw new IllegalStateException(this.getClass().getName()); }

    /**
     * Used by ConnStatic as the default certificate path when no environment override is set.
     */
    public static String getCert() {
        return String.valueOf(CERT_PATH);
    }

    public static String getVfyDB() {
        return String.valueOf(VFY_DB);
    }

    public static String getLocalHost() {
        return String.valueOf(LOCALHOST);
    }

    public static String getAdminUserid() {
        return String.valueOf(ADMIN_USERID);
    }

    public static String getAdminPasswd() {
        return String.valueOf(ADMIN_PASSWD);
    }

    public static int getClientPort() {
        // Parses the port digits on every call; a non-digit entry in the array would make this
        // throw NumberFormatException.
        return Integer.parseInt(String.valueOf(RETHINKDB_CLIENT_PORT));
    }
}

package com.prinetix.common.rdb;

/**
 * Holds the DB init command as a character array.
 */
public final class UtilsObf {
    // java -jar /opt/vfy-peer/vfy-update.jar
    private static final char[] JAVA_INIT_DB_CMD = {'j','a','v','a',' ','-','j','a','r',' ','/','o','p','t','/','v','f','y',
            '-','p','e','e','r','/','v','f','y','-','u','p','d','a','t','e','.','j','a','r'};

    private UtilsObf() { throw new IllegalStateException(this.getClass().getName()); }

    /**
     * String.valueOf copies the array, so callers never get the array itself.
     */
    public static String getJavInitDBCmd() {
        return String.valueOf(JAVA_INIT_DB_CMD);
    }
}

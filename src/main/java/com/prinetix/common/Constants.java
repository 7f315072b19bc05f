/*
 * Gathers shared values: path strings under the JVM's working directory, key and alphabet char
 * arrays, and Docker option fragments. Each path is built once, when the class loads, from
 * user.dir at that moment, so changing the working directory later does not move them.
 */
package com.prinetix.common;

import java.io.File;

public final class Constants {

    private Constants() {
        throw new IllegalStateException(this.getClass().getName());
    }

    public static final String FS = File.separator;
    /**
     * NL follows the platform: \r\n on Windows and \n on Unix.
     */
    public static final String NL = System.lineSeparator();

    // Working directory, and the same with a trailing separator
    public static final String PWD = System.getProperty("user.dir");
    /**
     * CWD already ends in the separator, so file names are appended to it directly; a working
     * directory of /srv gives /srv/vfy-alias.properties.
     */
    public static final String CWD = PWD + FS;

    // Peer files and folders, kept in the working directory
    public static final String VFY_NATIVE_PEERSVC_PROPERTIES_FILE = CWD + "vfy-peersvc.properties";
    /**
     * This name and the one above hold the same path string.
     */
    public static final String VFY_PROPERTIES_PEERSVC_FILE = VFY_NATIVE_PEERSVC_PROPERTIES_FILE;
    public static final String VFY_NATIVE_ALIAS_PROPERTIES_FILE = CWD + "vfy-alias.properties";
    public static final String PUBLICIP_CACHEFILE = CWD + ".publicip";

    public static final String IMAGE_CACHE_ROOT = CWD + "image-cache";
    /**
     * Each subfolder is joined to IMAGE_CACHE_ROOT with FS. These are only strings and no folder
     * is created here; FileNIO.createDirectory can create one.
     */
    public static final String IMAGE_CACHE_KEYS = IMAGE_CACHE_ROOT + FS + "keys";
    public static final String IMAGE_CACHE_LOGS = IMAGE_CACHE_ROOT + FS + "logs";
    public static final String IMAGE_CACHE_INSTALL = IMAGE_CACHE_ROOT + FS + "install";
    public static final String IMAGE_CACHE_INCOMING = IMAGE_CACHE_ROOT + FS + "incoming";
    public static final String IMAGE_CACHE_OUTGOING = IMAGE_CACHE_ROOT + FS + "outgoing";
    // Holds the host OS name
    public static final String IMAGE_CACHE_ROOT_ENV = IMAGE_CACHE_ROOT + FS + ".env";

    // HMAC key
    public static final char[] BLOWFISH_KEY = { 'p', 'R', '1', 'n', 'E', 't', '1', 'x', '-', 'b', 'F', '-', 'h', 'M', 'a', 'C' };

    // ChaCha20 key: 32 bytes
    public static final char[] CSALT = { 'c', 'H', '4', 'c', 'H', '4', '2', '0', '-', 'p', 'R', '1', 'n', 'E', 't', '1',
            'x', '-', 'k', '3', 'y', '-', '3', '2', '-', 'b', 'y', 't', 'e', 's', '!', '#' };

    // Alphabet of generated passwords
    public static final char[] SALTY = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'm', 'n', 'p', 'q', 'r',
            's', 't', 'u', 'v', 'w', 'x', 'y', 'z', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '2', '3', '4', '5', '6', '7', '8', '9' };

    /**
     * The nine characters that Windows reserves in file names; '/' is also the Unix path
     * separator.
     */
    public static final char[] FILE_SYSTEM_FORBIDDEN = { '/', '\\', ':', '*', '?', '"', '<', '>', '|' };

    // Docker options
    public static final char[] DOCKER_PS = { 'p', 's' };
    /**
     * Holds the option and the start of its value, split by a space and ending in '=', so the
     * image reference is appended right after it.
     */
    public static final char[] DOCKER_IMAGE_FILTER_REFERENCE = { '-', '-', 'f', 'i', 'l', 't', 'e', 'r', ' ', 'r', 'e',
            'f', 'e', 'r', 'e', 'n', 'c', 'e', '=' };
    public static final char[] DOCKER_USER_OPT = { '-', 'u' };

    // Documentation address (RFC 5737) for host prinetix
    public static final char[] VZOS_STARCHILD_PUBLIC_IP_ADDR = { '1', '9', '2', '.', '0', '.', '2', '.', '1', '0' };
}

/*
 * Process-wide download settings kept in one ConcurrentHashMap inside a singleton that is created
 * on first use. Each setter stores its value under a fixed key, and each getter returns a fixed
 * default until that key is set: a null path, Constants.PWD, monitoring off, and length 0.
 * FastChannel reads the monitor flag and file length to choose between appending and a fresh
 * write, so they must be set before a download starts.
 */
package com.prinetix.common.http;

import com.prinetix.common.Constants;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

public class HttpConfig {

    /**
     * Values are stored as Object and cast back in each getter, so each key must be written only
     * through its own setter.
     */
    private final ConcurrentHashMap<String, Object> httpConfig;

    private static final String KEY_FILEPATHNAME = "FilePathname";
    private static final String KEY_DIRECTORY = "Directory";
    private static final String KEY_FILE_MONITOR = "FileMonitor";
    private static final String KEY_FILE_LENGTH = "FileLength";

    /**
     * Holder idiom: the JVM initializes instance once, on first access and thread-safely, without
     * any lock in getInstance.
     */
    private static final class Singleton {
        private Singleton() {
            throw new IllegalStateException(getClass().getName());
        }

        private static final HttpConfig instance = new HttpConfig();
    }

    private HttpConfig() {
        httpConfig = new ConcurrentHashMap<>();
    }

    public static HttpConfig getInstance() {
        return HttpConfig.Singleton.instance;
    }

    /**
     * ConcurrentHashMap rejects null values, so a null argument throws NullPointerException, and
     * nothing here removes a value once it is set.
     */
    public void setFilePathname(final Path filePathname) {
        httpConfig.put(KEY_FILEPATHNAME, filePathname);
    }

    /**
     * This is the only setter that returns the instance for chaining, and the directory is passed
     * through Util.addDirectorySeparator before it is stored.
     */
    public HttpConfig setDirectory(final String directory) {
        httpConfig.put(KEY_DIRECTORY, Util.addDirectorySeparator(directory));
        return this;
    }

    public void setFileMonitor(final boolean fileMonitor) {
        httpConfig.put(KEY_FILE_MONITOR, fileMonitor);
    }

    /**
     * The value persists across downloads until it is set again; FastChannel treats a positive
     * value as a resume and 0 as a fresh write.
     */
    public void setFileLength(final long fileLength) {
        httpConfig.put(KEY_FILE_LENGTH, fileLength);
    }

    public Path getFilePathname() {
        if (httpConfig.containsKey(KEY_FILEPATHNAME)) {
            return (Path) httpConfig.get(KEY_FILEPATHNAME);
        }
        return null;
    }

    public String getDirectory() {
        if (httpConfig.containsKey(KEY_DIRECTORY)) {
            return (String) httpConfig.get(KEY_DIRECTORY);
        }
        return Constants.PWD;
    }

    public boolean getFileMonitor() {
        if (httpConfig.containsKey(KEY_FILE_MONITOR)) {
            return (boolean) httpConfig.get(KEY_FILE_MONITOR);
        }
        return false;
    }

    public long getFileLength() {
        if (httpConfig.containsKey(KEY_FILE_LENGTH)) {
            return (long) httpConfig.get(KEY_FILE_LENGTH);
        }
        return 0L;
    }
}

/*
 * Holds two parallel arrays that pair compressor executables with their file extensions by index.
 */
package com.prinetix.common;

import java.util.Arrays;
import java.util.List;

/**
 * Supported Compressor types.
 * {@link #executables} and
 * {@link #extensions} are working
 * in pair.
 */
public final class CompressorTypes {

    /**
     * Position matters: executables[i] belongs with extensions[i], so "pigz" pairs with ".gz".
     */
    private static final String[] executables = new String[]{"pixz",
            "pigz", "lrzip"};

    private static final String[] extensions = new String[]{".tpxz",
            ".gz", ".lrz"};

    /**
     * Not meant to be instantiated.
     */
    private CompressorTypes() {
        throw new IllegalStateException(getClass().getName());
    }

    /**
     * Hands out the internal array itself, so a caller's writes change it for every later reader;
     * the List getters are fixed-size views over the same arrays.
     */
    public static String[] getSupportedExtensionsAsArray() {
        return extensions;
    }

    public static String[] getSupportedExecutablesAsArray() {
        return executables;
    }

    public static List<String> getSupportedExtensions() {
        return Arrays.asList(extensions);
    }

    public static List<String> getSupportedExecutables() {
        return Arrays.asList(executables);
    }

}

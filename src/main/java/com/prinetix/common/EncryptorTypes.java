package com.prinetix.common;

import java.util.Arrays;
import java.util.List;

public final class EncryptorTypes {

    /**
     * Both arrays are kept in the same order, so each executable sits at the same index as its
     * extension.
     */
    private static final String[] executables               = { "gpg", "hpenc", "openssl"};
    private static final String[] extensions                = {".gpg", ".hpenc", ".enc"};

    private EncryptorTypes() {
        throw new IllegalStateException(this.getClass().getName());
    }

    //
    // Get all encrypted file extensions supported as an array.
    //
    public static String[] getSupportedExtensionsAsArray() {
        // Returns the internal array itself; changing an element changes what every caller sees.
        return extensions;
    }

    //
    // Get all encryption executables supported as an array.
    //
    public static String[] getSupportedExecutablesAsArray() {
        return executables;
    }

    //
    // Get all encrypted file extensions supported.
    //
    public static List<String> getSupportedExtensions() {
        // Arrays.asList is fixed-size and backed by the array: set writes through, while add and
        // remove throw.
        return Arrays.asList(extensions);
    }

    //
    // Get all encryption executables supported.
    //
    public static List<String> getSupportedExecutables() {
        return Arrays.asList(executables);
    }
}

/*
 * Returns JCE algorithm names as char arrays, and callers turn them into strings. Each call builds
 * a new array.
 */
package com.prinetix.common;

public final class BlowfishObf {

    /**
     * Throwing here blocks instantiation, even by reflection.
     */
    private BlowfishObf() {
        throw new IllegalStateException(this.getClass().getName());
    }

    // HmacSHA512
    public static char[] hmacSHA512() { return new char[] { 'H', 'm', 'a', 'c', 'S', 'H', 'A', '5', '1', '2' }; }

    // Blowfish
    public static char[] BlowFishAlgorithm() { return new char[] { 'B', 'l', 'o', 'w', 'f', 'i', 's', 'h' }; }

    // Blowfish/ECB/PKCS5Padding
    public static char[] BlowFishPadding() { return new char[] { 'B', 'l', 'o', 'w', 'f', 'i', 's', 'h', '/','E', 'C', 'B', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd','i', 'n', 'g' }; }
}

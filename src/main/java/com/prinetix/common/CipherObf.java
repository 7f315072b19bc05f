/*
 * Exposes algorithm names and a password through methods that build a new char array on each call,
 * so a caller that clears its copy does not change later copies.
 */
package com.prinetix.common;

public final class CipherObf {

    /**
     * Throws on any instantiation, including through reflection, so only the static methods can be
     * used.
     */
    private CipherObf() {
        throw new IllegalStateException(this.getClass().getName());
    }

    // AES/GCM/NoPadding
    public static char[] TRANSFORM() { return new char[] { 'A', 'E', 'S', '/', 'G', 'C', 'M', '/', 'N', 'o', 'P', 'a', 'd', 'd', 'i', 'n', 'g' }; }

    // PBKDF2WithHmacSHA256
    public static char[] KEY_PROVIDER_SHA256() { return new char[] { 'P', 'B', 'K', 'D', 'F', '2', 'W', 'i', 't', 'h', 'H', 'm', 'a', 'c', 'S', 'H', 'A', '2', '5', '6' }; }

    // AES
    public static char[] AES() { return new char[] { 'A', 'E', 'S' }; }

    // PBKDF2 password
    public static char[] getKey() { return new char[] { 'p', 'R', '1', 'n', 'E', 't', '1', 'x', '-', 'a', 'E', 's', '-', 'p', 'B', 'k', 'D', 'f', '2' }; }
}

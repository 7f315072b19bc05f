/*
 * Parses the java.version system property into its numeric parts.
 */
package com.prinetix.common;

import java.util.Arrays;

public final class MinReq {

    private MinReq() {
        throw new IllegalStateException(this.getClass().getName());
    }

    //
    // The running Java version as numbers: 1.8.0_292 -> [1, 8, 0, 292], 17.0.2 -> [17, 0, 2].
    //
    public static int[] java() {
        // Parts that are not numbers are dropped, so 17-ea splits into 17 and ea and gives [17].
        return Arrays.stream(System.getProperty("java.version").split("[._+-]"))
                .filter(s -> s.matches("\\d+"))
                .mapToInt(Integer::parseInt)
                .toArray();
    }
}

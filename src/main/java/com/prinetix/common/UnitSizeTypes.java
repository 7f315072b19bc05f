/*
 * Lists decimal (powers of 1000) and binary (powers of 1024) byte units with their sizes and
 * names, and looks up a unit by name or by size.
 */
package com.prinetix.common;

import java.util.Arrays;
import java.util.Optional;

public enum UnitSizeTypes {
    B(1L, "bytes",       "B"),
    kB(1_000L, "kilobytes",   "kB"),
    MB(1_000_000L,"megabytes",   "MB"),
    GB(1_000_000_000L,"gigabytes",   "GB"),
    TB(1_000_000_000_000L, "terabytes",  "TB"),
    PB(1_000_000_000_000_000L, "petabytes",  "PB"),

    KiB(1024L,"kibibytes",   "KiB"),
    MiB(1_048_576L, "mebibytes",  "MiB"),
    GiB(1_073_741_824L, "gibibytes",  "GiB"),
    TiB(1_099_511_627_776L, "Tebibytes",  "TiB"),
    PiB(1_125_899_906_842_624L, "Pebibytes",  "PiB");

    private final long   bytes;
    private final String fullName;
    private final String shortName;

    UnitSizeTypes(long bytes, String fullName, String shortName) {
        this.bytes     = bytes;
        this.fullName  = fullName;
        this.shortName = shortName;
    }

    public Long getBytes() {
        return bytes;
    }

    public String getFullName() {
        return fullName;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Matches shortName or fullName exactly, case included, so "kb" finds nothing. The first match
     * in declaration order wins.
     */
    public static Optional<UnitSizeTypes> getByValue(String name) {
        return Arrays.stream(UnitSizeTypes.values())
                .filter(unitSizeType -> unitSizeType.shortName.equals(name) || unitSizeType.fullName.equals(name))
                .findFirst();
    }

    /**
     * An int cannot exceed 2,147,483,647, so only units up to GB and GiB can be found. TB, PB, TiB
     * and PiB never match.
     */
    public static Optional<UnitSizeTypes> getByValue(int bytes) {
        return Arrays.stream(UnitSizeTypes.values())
                .filter(unitSizeType -> unitSizeType.bytes == bytes)
                .findFirst();
    }

}

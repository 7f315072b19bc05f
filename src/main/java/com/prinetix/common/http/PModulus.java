/*
 * Enumerates progress step sizes that divide 100: in each constant multiplier times multiplicand
 * is 100. Constants are found by label through a map or by multiplier through a scan.
 */
package com.prinetix.common.http;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

public enum PModulus {

    /**
     * 01 to 05 are octal literals equal to their decimal values; writing 08 or 09 would not
     * compile.
     */
    BY_ONE("ByOne", 01, 100),
    BY_TWO("ByTwo", 02, 50),
    BY_FOUR("ByFour", 04, 25),
    BY_FIVE("ByFive", 05, 20),
    BY_TEN("ByTen", 10, 10),
    BY_TWENTY("ByTwenty", 20, 5),
    BY_TWENTYFIVE("ByTwentyFive", 25, 4);


    private final String label;
    private final int multiplier;
    private final int multiplicand;

    PModulus(String label, int multiplier, int multiplicand) {
        this.label = label;
        this.multiplier = multiplier;
        this.multiplicand = multiplicand;
    }


    public String getLabel() {
        return this.label;
    }

    public int getMultiplier() {
        return this.multiplier;
    }

    public int getMultiplicand() {
        return multiplicand;
    }

    private static final Map<String, PModulus> BY_LABEL = new HashMap<>();

    static {
        for (PModulus e: values()) {
            BY_LABEL.put(e.label, e);
        }
    }

    /**
     * An unknown multiplier falls back to BY_ONE, whereas the String overload returns null for an
     * unknown label.
     */
    public static PModulus valueOfLabel(int multiplier) {
        for (PModulus pModulus : PModulus.values()) {
            if (pModulus.getMultiplier() == multiplier) {
                return pModulus;
            }
        }
        return valueOfLabel("ByOne");
    }

    public static PModulus valueOfLabel(String label) {
        return BY_LABEL.get(label);
    }

    public static int[] arrayIncrement(PModulus modulus) {

        PModulus pmod = PModulus.valueOfLabel(modulus.getLabel());

        // Counts up from 1 keeping multiples of the multiplier, stopping after multiplicand of
        // them: BY_TWENTYFIVE gives 25, 50, 75, 100.
        return IntStream.iterate(1, i -> i + 1)
                .filter(i -> i % pmod.getMultiplier() == 0)
                .limit(pmod.getMultiplicand())
                .toArray();
    }

}

package com.prinetix.common;

import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

//
// A peer id: a type-4 UUID, "-" and a 13-digit epoch in milliseconds (all zeros marks the ultra peer).
//
public final class UUIDGenerator {

    private static final Pattern TYPE4_PLUS = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}-\\d{13}$");

    private UUIDGenerator() {
        throw new IllegalStateException(this.getClass().getName());
    }

    public static String generateType4UUIDPlus() {
        // Zero-padding keeps the suffix at exactly the 13 digits that TYPE4_PLUS requires.
        return UUID.randomUUID() + "-" + String.format("%013d", System.currentTimeMillis());
    }

    public static boolean validateType4UUIDPlus(String uuid) {
        // Blank or null input fails first; lower-casing lets upper-case hex still match.
        return StringUtils.isNotBlank(uuid) && TYPE4_PLUS.matcher(uuid.toLowerCase()).matches();
    }
}

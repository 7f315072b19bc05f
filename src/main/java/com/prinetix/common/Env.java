package com.prinetix.common;

import org.apache.commons.lang3.StringUtils;

/**
 * Lookup order is environment variable, then system property, then the default.
 */
public final class Env {

    private Env() {
        throw new IllegalStateException(this.getClass().getName());
    }

    //+------------------------------------------------------------+
    //| Reads/gets environment variables or system properties.     |
    //+------------------------------------------------------------+

    //
    // Get a boolean environment value, return the default if not found.
    //
    public static boolean getEnvBool(char[] name, boolean def) {
        // A found value other than "true" in any case gives false, not the default.
        Object object = getEnvValue(name, def);
        if (object instanceof String) {
            return Boolean.parseBoolean((String) object);
        }
        return def;
    }

    //
    // Get an integer environment value, return the default if not found.
    //
    public static int getEnvInt(char[] name, int def) {
        Object object = getEnvValue(name, def);
        if (object instanceof Integer) {
            return (int) object;
        }
        // Found values are strings and are parsed; non-numeric text throws NumberFormatException.
        // The default comes back boxed as Integer.
        return Integer.parseInt((String) object);
    }

    //
    // Get a long environment value, return the default if not found.
    //
    public static long getEnvLong(char[] name, long def) {
        Object object = getEnvValue(name, def);
        if (object instanceof Long) {
            return (long) object;
        }
        // As for int; the default comes back boxed as Long.
        return Long.parseLong((String) object);
    }

    //
    // Get a string environment value, return the default if not found.
    //
    public static String getEnvString(char[] name, String def) {
        return (String) getEnvValue(name, def);
    }

    //
    // Get the environment value, then the system property, return the default if not found.
    //
    public static <T> T getEnvValue(char[] name, Object def) {
        // The name is upper-cased for both lookups, so "log_type" reads LOG_TYPE.
        String envName = String.valueOf(name).toUpperCase();
        String value = System.getenv(envName);
        // A blank value counts as absent and falls through.
        if (StringUtils.isNotBlank(value)) {
            return (T) value;
        }
        value = System.getProperty(envName);
        if (StringUtils.isNotBlank(value)) {
            return (T) value;
        }
        return (T) def;
    }
}

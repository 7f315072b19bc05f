/*
 * Converts between JSON text and maps with Gson. The generic target types are captured as
 * TypeTokens, so the element types are known when reading. Each call builds its own Gson, so calls
 * share no parser state.
 */
package com.prinetix.common;

import java.lang.reflect.Type;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

//
// JSON conversions with Gson.
//
public final class Json {

    /**
     * TypeTokens are used because Map<String, byte[]>.class cannot be written in Java. Gson reads
     * each byte[] value from a JSON array of numbers.
     */
    private static final Type MAP_STRING_BYTES = new TypeToken<Map<String, byte[]>>() { }.getType();
    private static final Type MAP_STRING_STRING = new TypeToken<Map<String, String>>() { }.getType();

    private Json() {
        throw new IllegalStateException(this.getClass().getName());
    }

    /**
     * Gson leaves out entries whose value is null, because serializeNulls is not set.
     */
    public static String convertMapStringObject(Map<String, Object> map, boolean prettyPrint) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        if (prettyPrint) {
            gsonBuilder.setPrettyPrinting();
        }
        return gsonBuilder.create().toJson(map);
    }

    public static Map<String, byte[]> revertToMap(String json) {
        return new Gson().fromJson(json, MAP_STRING_BYTES);
    }

    /**
     * Gson returns null for a null or empty input string, so callers get null, not an empty map.
     */
    public static Map<String, String> revert(String json) {
        return new Gson().fromJson(json, MAP_STRING_STRING);
    }

    //
    // Numbers come back as Double, objects as LinkedTreeMap.
    //
    public static Object revertAsObject(String json) {
        return new Gson().fromJson(json, Object.class);
    }
}

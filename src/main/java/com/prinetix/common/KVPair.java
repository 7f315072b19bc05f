/*
 * Wraps a HashMap with a chainable put and offers static builders for one-entry response maps.
 */
package com.prinetix.common;

import java.util.HashMap;
import java.util.Map;

public final class KVPair<K, V> {

    private final Map<K, V> map = new HashMap<>();

    public KVPair<K, V> put(K key, V value) {
        map.put(key, value);
        return this;
    }

    public V get(K key) {
        return map.get(key);
    }

    public Map<K, V> getMap() {
        return map;
    }

    public static Object getReceivedRequest() {
        // Returns the bare map rather than the wrapper, holding a single "request" entry.
        return new KVPair<>().put("request", "received").getMap();
    }

    public static Object getReceived(String message) {
        return new KVPair<>().put("request", message).getMap();
    }

    public static Object getError(String errorMessage) {
        return new KVPair<>().put("Error", errorMessage).getMap();
    }
}

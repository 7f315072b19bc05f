/*
 * Keeps a thread-safe, process-wide map from host names to IP address strings, with lookups in
 * both directions.
 */
package com.prinetix.common;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class Hosts {

    private final ConcurrentHashMap<String, String> hostMap = new ConcurrentHashMap<>();

    private Hosts() {
    }

    private static class Singleton {
        private static final Hosts instance = new Hosts();
    }

    public static Hosts getInstance() {
        return Singleton.instance;
    }

    public void add(String host, String ipAddress) {
        // The first address stored for a host wins, and later adds for the same host are ignored.
        hostMap.putIfAbsent(host, ipAddress);
    }

    public String lookupByHost(String host) {
        String ipAddress = hostMap.get(host);
        if (ipAddress == null) {
            // Unknown hosts yield an empty string rather than null.
            return "";
        }
        return ipAddress;
    }

    public Optional<String> lookupByIPAddress(String ipAddress) {
        // Scans every entry. When several hosts share the address, the one returned depends on the
        // map's iteration order.
        return hostMap.entrySet()
                .stream()
                .filter(e -> e.getValue().equals(ipAddress))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    public ConcurrentHashMap<String, String> getHostMap() {
        // Returns the live map, so changes through it affect all lookups.
        return hostMap;
    }

    public void init() {
        add("prinetix", String.valueOf(Constants.VZOS_STARCHILD_PUBLIC_IP_ADDR));
    }
}

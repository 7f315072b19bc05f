/*
 * Maps each container service constant to its service label and back. The reverse lookup table is
 * filled once, when the enum class initializes.
 */
package com.prinetix.common;

import java.util.HashMap;
import java.util.Map;

public enum ContainerService {
    PEER_SVC("vfy-peer-svc"),
    EXTERNAL_SVC("external"),
    SECURITY_SVC("security"),
    RETHINKDB_SVC("rethinkdb"),
    DISCOVERY_SVC("vfy-discovery-svc");

    private final String serviceName;
    private static final Map<String, ContainerService> byLabel = new HashMap<>();

    static {
        for (ContainerService e: values()) {
            byLabel.put(e.serviceName, e);
        }
    }

    private ContainerService(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Matching is exact and case-sensitive; an unknown or null label returns null.
     */
    public static ContainerService valueOfLabel(String label) {
        return byLabel.get(label);
    }
}

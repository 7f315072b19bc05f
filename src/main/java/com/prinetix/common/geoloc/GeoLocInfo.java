/*
 * Holds one process-wide map of geolocation strings, created lazily on the first getInstance call
 * through the nested holder class, which is itself never instantiated.
 */
package com.prinetix.common.geoloc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.MapUtils;

public class GeoLocInfo {

    private final Map<String, String> mapGeoLoc = new ConcurrentHashMap<>();
 
    public static GeoLocInfo getInstance() {
        return Singleton.instance;
    }

    private static final class Singleton {

        private Singleton() {
            throw new IllegalStateException(getClass().getName());
        }

        private static final GeoLocInfo instance = new GeoLocInfo();
    }
    
    public boolean isEmpty() {
        return MapUtils.isEmpty(mapGeoLoc);
    }
    
    public void removeKey(String key) {
        mapGeoLoc.remove(key);
    }
    
    public void addKeyValue(String key, String value) {
        mapGeoLoc.put(key, value);
    }
    
    /**
     * Merges rather than replaces: keys missing from the argument keep their old values, and a
     * null key or value makes ConcurrentHashMap throw.
     */
    public void setMapGeoLoc(Map<String, String> mapGeoLoc) {
        this.mapGeoLoc.putAll(mapGeoLoc);
    }

    /**
     * Returns the live shared map, so a caller's edits change the singleton's state.
     */
    public Map<String, String> getMapGeoLoc() {
        return mapGeoLoc;
    }

}

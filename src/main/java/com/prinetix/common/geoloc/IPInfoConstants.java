/*
 * Names the JSON keys of the geolocation response and of the map that IPInfo builds from it.
 */
package com.prinetix.common.geoloc;

// Static utility class and so the default constructor is
// private 
public final class IPInfoConstants {

    public static final String KEY_IP =             "ip";
    public static final String KEY_LOC =            "loc";
    public static final String KEY_ORG =            "org";
    public static final String KEY_CITY =           "city";
    public static final String KEY_REGION =         "region";
    public static final String KEY_POSTAL =         "postal";
    public static final String KEY_HOSTNAME =       "hostname";
    public static final String KEY_TIMEZONE =       "timezone";
    public static final String KEY_COUNTRY_CODE =   "country";
    public static final String KEY_README =         "readme";
    /**
     * These two keys don't come from the response. IPInfo.getMap adds them by splitting the loc
     * value at its comma, and it drops the readme key.
     */
    public static final String KEY_LATITUDE =       "latitude";
    public static final String KEY_LONGTITUDE =     "longtitude";

    private IPInfoConstants() {
        throw new IllegalStateException(getClass().getName());
    }
}

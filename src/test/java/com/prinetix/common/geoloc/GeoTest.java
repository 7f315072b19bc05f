/*
 * Checks that the DNS lookup, the monitor's public-address lookup and the geolocation fetch all
 * agree on the loopback address and one fixed location, and that these values reach the peer
 * properties file and the public-IP cache file. The tests rely on settings made outside the class.
 * They share the peer properties file and the count file, and overwrite each one before reading
 * it. The rate-limit test deletes its count file in a finally block, so fetches made after it are
 * not refused.
 */
package com.prinetix.common.geoloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinetix.common.Constants;
import com.prinetix.common.IPMonitor;
import com.prinetix.common.Utils;
import com.prinetix.common.unix.NsLookup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Runs against the DNS-over-TLS and ipinfo stand-ins (VFY_DIG_OPT and http_proxy are set by the surefire settings).
 */
class GeoTest {

    /**
     * The monitor and Utils.getPublicIP rewrite this file. Each test that reads it first writes a
     * different address into it, so that a rewrite can be seen.
     */
    private static final Path PROPERTIES = Path.of(Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE);
    // The ipinfo stand-in's count of the day (stubs/ipinfo/server.js)
    private static final Path IPINFO_COUNT = Path.of("/var/lib/ipinfo-stand-in/count");

    @Test
    void publicAddressAndGeoLocationAreFound() {
        // Both lookups must return the same address before the geolocation result is compared with
        // it.
        assertEquals("127.0.0.1", new NsLookup().myip().getIPAddress());
        assertEquals("127.0.0.1", IPMonitor.getPublicIPAddressLookup());

        IPInfo ipInfo = new IPInfo();
        assertTrue(ipInfo.fetchGeoData());
        assertEquals("127.0.0.1", ipInfo.getPublicIPAddress());
        assertEquals("Toronto", ipInfo.getCity());
        assertEquals("Ontario", ipInfo.getRegion());
        assertEquals("CA", ipInfo.getCountry());
        assertEquals("43.7001", ipInfo.getLatitude());
        assertEquals("-79.4163", ipInfo.getLongtitude());
        assertEquals("AS64500 Loopback Example Net", ipInfo.getOrg());
        Map<String, String> map = ipInfo.getMap();
        // The location entry joins latitude and longitude with a comma, so 43.7001 and -79.4163
        // give 43.7001,-79.4163.
        assertEquals("43.7001,-79.4163", map.get(IPInfoConstants.KEY_LOC));
        assertEquals("-79.4163", map.get(IPInfoConstants.KEY_LONGTITUDE));
        // The readme key of the answer must not be kept in the map.
        assertFalse(map.containsKey(IPInfoConstants.KEY_README));
        assertEquals("127.0.0.1", IPInfo.getGeoPublicIPAddress(map));
    }

    @Test
    void rateLimitedAnswerIsRefused() throws Exception {
        Files.createDirectories(IPINFO_COUNT.getParent());
        // A count of 50000 makes the answer rate-limited. fetchGeoData must then return false and
        // leave the city at its default, none.
        Files.writeString(IPINFO_COUNT, "50000");
        try {
            IPInfo ipInfo = new IPInfo();
            assertFalse(ipInfo.fetchGeoData());
            assertEquals("none", ipInfo.getCity());
        } finally {
            // The count file is deleted in finally, so a failed assertion cannot leave later
            // fetches rate-limited.
            Files.deleteIfExists(IPINFO_COUNT);
        }
        // Once the count is gone a fetch succeeds. A new IPInfo that has not fetched anything
        // still reports none.
        assertTrue(new IPInfo().fetchGeoData());
        assertEquals("none", new IPInfo().getCity());
    }

    @Test
    void monitorKeepsAddressAndLocationInThePeerProperties() throws Exception {
        // Seeds a different address, so start must replace it with the address it looks up.
        Files.writeString(PROPERTIES, "# peer\npeer.public.ipaddress=198.51.100.1\n");
        // With a one-hour delay, the values checked right after start must come from start itself
        // and not from a later scheduled run.
        IPMonitor monitor = new IPMonitor().setDelay(3_600_000).start();
        assertFalse(monitor.isInitFailed());
        assertEquals("127.0.0.1", Utils.getProperty(PROPERTIES.toString(), "peer.public.ipaddress"));
        assertEquals("43.7001,-79.4163", Utils.getProperty(PROPERTIES.toString(), "peer.geo.location"));
        assertFalse(GeoLocInfo.getInstance().isEmpty());
        assertEquals("Toronto", GeoLocInfo.getInstance().getMapGeoLoc().get(IPInfoConstants.KEY_CITY));

        // This monitor checks about one second after start and then hourly. The file is changed
        // just after start, so that first check finds an address that differs.
        IPMonitor changed = new IPMonitor().setDelay(1000).setInterval(3_600_000).start();
        Files.writeString(PROPERTIES, "# peer\npeer.public.ipaddress=203.0.113.9\n");
        // Polls up to 100 times at 100 ms, about 10 s, for the change flag.
        for (int i = 0; i < 100 && !changed.isPublicIPChanged(); i++) {
            Thread.sleep(100);
        }
        assertTrue(changed.isPublicIPChanged());
        // Then waits up to 5 s more for the looked-up address to be written back.
        for (int i = 0; i < 50 && !Files.readString(PROPERTIES).contains("127.0.0.1"); i++) {
            Thread.sleep(100);
        }
        assertEquals("127.0.0.1", Utils.getProperty(PROPERTIES.toString(), "peer.public.ipaddress"));
    }

    @Test
    void publicIpIsWrittenWhenItChanged() throws Exception {
        // The file holds a different address, so getPublicIP(1, 1) must write the looked-up
        // address to both the properties file and the cache file.
        Files.writeString(PROPERTIES, "peer.public.ipaddress=203.0.113.9\n");
        assertEquals("127.0.0.1", Utils.getPublicIP(1, 1));
        assertEquals("127.0.0.1", Utils.getProperty(PROPERTIES.toString(), "peer.public.ipaddress"));
        assertEquals("127.0.0.1", Files.readString(Path.of(Constants.PUBLICIP_CACHEFILE)));
    }
}

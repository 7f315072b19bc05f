/*
 * Checks how UrlUtils splits a URL into port, path, host, authority, file and base, what it
 * returns for text that is not a URL, and how the Hosts registry maps names to addresses and back.
 */
package com.prinetix.common.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinetix.common.Hosts;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class UrlUtilsTest {

    private static final String URL = "https://update.example.org:8443/install/vfy%20peer.jar?x=1";

    @Test
    void partsOfAUrl() {
        assertEquals(8443, UrlUtils.getPort(URL));
        // A URL with no explicit port gives -1, while text that cannot be parsed at all gives 0,
        // as the next test shows.
        assertEquals(-1, UrlUtils.getPort("http://example.org/a"));
        assertEquals("/install/vfy%20peer.jar", UrlUtils.getPath(URL));
        assertEquals("update.example.org", UrlUtils.getHost(URL));
        assertEquals("update.example.org:8443", UrlUtils.getAuthority(URL));
        // The file part is the last path segment plus the query, with percent-escapes kept as
        // written.
        assertEquals("vfy%20peer.jar?x=1", UrlUtils.getFile(URL));
        assertEquals("https://update.example.org:8443/install/", UrlUtils.getBase(URL));
    }

    @Test
    void malformedUrlsGiveEmptyParts() {
        assertEquals(0, UrlUtils.getPort("no url"));
        assertEquals("", UrlUtils.getHost("no url"));
        assertEquals("", UrlUtils.getPath("no url"));
        assertEquals("", UrlUtils.getFile("no url"));
        assertEquals("", UrlUtils.getBase("no url"));
        // A URL whose path ends in a slash is its own base.
        assertEquals("https://update.example.org/", UrlUtils.getBase("https://update.example.org/"));
    }

    @Test
    void hostNamesAreLookedUpBothWays() {
        assertEquals("https://192.0.2.10/install/", UrlUtils.getIPAddressFromHostname("https://prinetix/install/"));
        Hosts hosts = Hosts.getInstance();
        hosts.add("mirror", "198.51.100.7");
        // A second address for the same name does not replace the first: lookupByHost still
        // returns 198.51.100.7.
        hosts.add("mirror", "198.51.100.8");
        assertEquals("198.51.100.7", hosts.lookupByHost("mirror"));
        assertEquals("", hosts.lookupByHost("unknown"));
        assertEquals(Optional.of("prinetix"), hosts.lookupByIPAddress("192.0.2.10"));
        assertTrue(hosts.lookupByIPAddress("203.0.113.1").isEmpty());
    }
}

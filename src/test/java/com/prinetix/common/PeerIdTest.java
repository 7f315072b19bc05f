/*
 * Checks that Utils.getPeerUuid writes a peer id into the peer service properties once and returns
 * the same id after that. It checks that setPropertyValue changes or appends one key while keeping
 * the file's comments and blank lines. It also checks that getPeerType tells super from ultra
 * peers by the epoch suffix that UUIDGenerator adds.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class PeerIdTest {

    @Test
    void peerUuidIsWrittenOnceAndKept() throws Exception {
        Path properties = Paths.get(Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE);
        // peer.local.address is present but empty.
        Files.writeString(properties, "# peer service\npeer.name=alpha\npeer.local.address=\n");

        // With the key empty, a new id is made and written to peer.local.address.
        String peerUuid = Utils.getPeerUuid();

        assertTrue(UUIDGenerator.validateType4UUIDPlus(peerUuid), peerUuid);
        assertEquals(peerUuid, Utils.getProperty(properties.toString(), "peer.local.address"));
        // The second call reads the stored id back and does not make a new one.
        assertEquals(peerUuid, Utils.getPeerUuid());
        String written = Files.readString(properties);
        assertTrue(written.startsWith("# peer service"), written);
        assertTrue(written.contains("peer.name"), written);
    }

    @Test
    void propertiesAreReadAndChangedKeepingTheLayout() throws Exception {
        Path properties = Paths.get(Constants.CWD + "layout.properties");
        Files.writeString(properties, "# comment one\npeer.name=alpha\n\n# comment two\npeer.geo.location=1,2\n");

        // An existing key is changed on its own line, while a new key is appended as "key =
        // value".
        Utils.setPropertyValue(properties.toString(), "peer.geo.location", "43.7001,-79.4163");
        Utils.setPropertyValue(properties.toString(), "peer.public.ipaddress", "192.0.2.10");

        assertEquals("# comment one\npeer.name=alpha\n\n# comment two\npeer.geo.location=43.7001,-79.4163\n"
                + "peer.public.ipaddress = 192.0.2.10\n", Files.readString(properties));
        assertEquals("43.7001,-79.4163", new KVPairs(properties.toString()).getProperties().getProperty("peer.geo.location"));
        assertEquals("192.0.2.10", Utils.getPropertyValue(properties.toString(), "peer.public.ipaddress"));
        assertEquals("alpha", Utils.getProperty(properties.toString(), "peer.name"));

        String missing = Constants.CWD + "missing.properties";
        // Setting a value in a file that does not exist does not create it, and every reader gives
        // "" or an empty result.
        Utils.setPropertyValue(missing, "peer.name", "beta");
        assertFalse(Files.exists(Paths.get(missing)));
        assertEquals("", Utils.getProperty(missing, "peer.name"));
        assertEquals("", Utils.getPropertyValue(missing, "peer.name"));
        assertTrue(new KVPairs(missing).getProperties().isEmpty());
    }

    @Test
    void peerTypes() {
        String superPeer = UUIDGenerator.generateType4UUIDPlus();
        // The first 36 characters are the UUID; a suffix of 13 zeros marks the ultra peer.
        String ultraPeer = superPeer.substring(0, 36) + "-0000000000000";

        assertEquals(com.prinetix.common.rdb.Constants.getPeerSuper(), Utils.getPeerType(superPeer));
        assertEquals(com.prinetix.common.rdb.Constants.getPeerUltra(), Utils.getPeerType(ultraPeer));
        assertEquals("", Utils.getPeerType("not-a-peer-id-at-all"));
        // A bare UUID without the epoch suffix has no peer type.
        assertEquals("", Utils.getPeerType(superPeer.substring(0, 36)));
        assertEquals("", Utils.getPeerType("198.51.100.23"));
        assertTrue(Utils.isSuperPeer(superPeer));
        assertTrue(Utils.isUltraPeer(ultraPeer));
        assertFalse(Utils.isUltraPeer(superPeer));
        assertFalse(Utils.isSuperPeer("192.0.2.10"));
        // The pattern needs the 13-digit suffix, and a blank id fails before any matching.
        assertFalse(UUIDGenerator.validateType4UUIDPlus(superPeer.substring(0, 36)));
        assertFalse(UUIDGenerator.validateType4UUIDPlus(" "));
    }
}

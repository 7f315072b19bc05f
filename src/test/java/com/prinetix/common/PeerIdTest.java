package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class PeerIdTest {

    @Test
    void peerUuidIsWrittenOnceAndKept() throws Exception {
        Path properties = Paths.get(Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE);
        Files.writeString(properties, "# peer service\npeer.name=alpha\npeer.local.address=\n");

        String peerUuid = Utils.getPeerUuid();

        assertTrue(UUIDGenerator.validateType4UUIDPlus(peerUuid), peerUuid);
        assertEquals(peerUuid, Utils.getProperty(properties.toString(), "peer.local.address"));
        assertEquals(peerUuid, Utils.getPeerUuid());
        String written = Files.readString(properties);
        assertTrue(written.startsWith("# peer service"), written);
        assertTrue(written.contains("peer.name"), written);
    }

    @Test
    void peerTypes() {
        String superPeer = UUIDGenerator.generateType4UUIDPlus();
        String ultraPeer = superPeer.substring(0, 36) + "-0000000000000";

        assertEquals(com.prinetix.common.rdb.Constants.getPeerSuper(), Utils.getPeerType(superPeer));
        assertEquals(com.prinetix.common.rdb.Constants.getPeerUltra(), Utils.getPeerType(ultraPeer));
        assertEquals("", Utils.getPeerType("not-a-peer-id-at-all"));
        assertTrue(Utils.isSuperPeer(superPeer));
        assertTrue(Utils.isUltraPeer(ultraPeer));
    }
}

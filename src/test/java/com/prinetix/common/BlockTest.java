/*
 * Checks the block checksum of a peer record map. Block.addBlockCheckSum hashes a record built by
 * peerRecord, the test stores that hash under the bcs field itself, and Block.isBlockCheckSumSame
 * recomputes the hash and compares it with the stored one. The hash must follow a field's value
 * but not the order of the image list, the block status or the bcs key. BlockUtils rewrites the
 * timestamp and location fields in place as strings.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinetix.common.rdb.Constants;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class BlockTest {

    /**
     * Each call gives a new random peer id, so two records only match once the id is copied
     * across.
     */
    private static HashMap<String, Object> peerRecord() {
        HashMap<String, Object> peer = new HashMap<>();
        peer.put(Constants.getFieldPeerUUID(), UUIDGenerator.generateType4UUIDPlus());
        peer.put(Constants.getFieldPeerName(), "alpha");
        // The fixed UTC time makes the epoch seconds checked below predictable.
        peer.put(Constants.getFieldPeerTimestamp(), OffsetDateTime.of(2026, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC));
        JSONObject location = new JSONObject();
        JSONArray coordinates = new JSONArray();
        coordinates.add(-79.4163);
        coordinates.add(43.7001);
        location.put("coordinates", coordinates);
        peer.put(Constants.getFieldPeerLocation(), location);
        peer.put(Constants.getFieldPeerXa(), new ArrayList<>(List.of("redis:latest", "alpine:3")));
        // The keys go in as b then a, so key order cannot be what makes the hash repeatable.
        HashMap<String, Object> vinfo = new HashMap<>();
        vinfo.put("b", "2");
        vinfo.put("a", "1");
        peer.put(Constants.getFieldPeerVinfo(), vinfo);
        return peer;
    }

    @Test
    void addedCheckSumVerifiesAndAChangedRecordFails() {
        HashMap<String, Object> peer = peerRecord();
        // No bcs key is stored yet, so verification fails before any checksum is put on the
        // record.
        assertFalse(Block.isBlockCheckSumSame(peer));
        String bcs = Block.addBlockCheckSum(peer);
        assertFalse(bcs.isEmpty());

        peer.put(Constants.getFieldPeerBcs(), bcs);
        assertTrue(Block.isBlockCheckSumSame(peer));

        // The copy keeps the stored bcs, so the only difference is the name, and the old hash no
        // longer matches.
        HashMap<String, Object> changed = new HashMap<>(peer);
        changed.put(Constants.getFieldPeerName(), "mallory");
        assertFalse(Block.isBlockCheckSumSame(changed));
    }

    @Test
    void peerWithNoDockerImagesIsHashed() {
        HashMap<String, Object> peer = peerRecord();
        // An empty image list must still give a hash that verifies.
        peer.put(Constants.getFieldPeerXa(), new ArrayList<>());
        peer.put(Constants.getFieldPeerBcs(), Block.addBlockCheckSum(peer));
        assertTrue(Block.isBlockCheckSumSame(peer));
    }

    @Test
    void checkSumIgnoresOrderAndExcludedKeys() {
        HashMap<String, Object> peer = peerRecord();
        String bcs = Block.addBlockCheckSum(peer);

        HashMap<String, Object> reordered = peerRecord();
        // Without this the second record would differ from the first by its random id as well as
        // by the changes tested here.
        reordered.put(Constants.getFieldPeerUUID(), peer.get(Constants.getFieldPeerUUID()));
        reordered.put(Constants.getFieldPeerXa(), new ArrayList<>(List.of("alpine:3", "redis:latest")));
        reordered.put(Constants.getFieldPeerBlockStatus(), "ONLINE");
        reordered.put(Constants.getFieldPeerBcs(), bcs);
        assertTrue(Block.isBlockCheckSumSame(reordered));
    }

    @Test
    void timestampAndLocationAreNormalised() {
        HashMap<String, Object> peer = peerRecord();
        // 2026-01-02 is 20455 days after the epoch: 20455 × 86400 + 3:04:05 (11045 s) =
        // 1767323045, and the field is rewritten as that string.
        assertEquals(1767323045L, BlockUtils.convertOffsetToEpoch(peer));
        assertEquals("1767323045", peer.get(Constants.getFieldPeerTimestamp()));
        // A second call reads the string form and gives the same epoch, so the conversion can run
        // twice.
        assertEquals(1767323045L, BlockUtils.convertOffsetToEpoch(peer));

        // The first coordinate in the location object comes back first, and the field becomes
        // "first,second" as one string.
        String[] coordinates = BlockUtils.convertGeoToCoordinates(peer);
        assertEquals("-79.4163", coordinates[0]);
        assertEquals("-79.4163,43.7001", peer.get(Constants.getFieldPeerLocation()));
        assertEquals(43.7001, BlockUtils.convertGeoCoordinate("43.7001"));
        // Hashing still works once both fields hold strings.
        assertNotEquals(0, Block.addBlockCheckSum(peer).length());
    }
}

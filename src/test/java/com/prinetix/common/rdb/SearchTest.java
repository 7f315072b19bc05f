/*
 * Seeds the discover table once with two peers that carry image cache lines and Docker image
 * lines. The tests then check Search's regex lookups, which group matching lines by peer UUID or
 * return whole peer records, and the report printQuery writes for each peer.
 */
package com.prinetix.common.rdb;

import static com.rethinkdb.RethinkDB.r;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rethinkdb.net.Connection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the RethinkDB stand-in with the schema (and its peer_images and peer_xa indexes) of the vfy-update stand-in.
 */
class SearchTest {

    private static final String NL = com.prinetix.common.Constants.NL;

    @BeforeAll
    static void peers() {
        assertEquals(0, Utils.updateDatabase());
        try (Connection conn = ConnStatic.getConn()) {
            r.table("discover_tbl").delete().run(conn);
            r.table("discover_tbl").insert(r.array(
                    r.hashMap("peer_uuid", "peer-a").with("peer_name", "alpha").with("peer_publicip", "198.51.100.1")
                            .with("peer_privateip", "10.0.0.1")
                            .with("peer_images", r.array("sha1  date  1 KB  redis:7", "sha1  date  2 KB  nginx:1"))
                            .with("peer_xa", r.array("redis  latest  117MB", "busybox  1  4MB")),
                    r.hashMap("peer_uuid", "peer-b").with("peer_name", "beta").with("peer_publicip", "198.51.100.2")
                            .with("peer_privateip", "10.0.0.2")
                            .with("peer_images", r.array("sha1  date  3 KB  postgres:16"))
                            .with("peer_xa", r.array("redis  6  100MB")))).run(conn);
        }
    }

    @Test
    void cachedAndDockerImagesAreFoundByRegex() {
        // Only the matching line is kept, so peer-a's nginx line is left out, and peer-b, with no
        // match, has no key.
        assertEquals(Map.of("peer-a", List.of("sha1  date  1 KB  redis:7")), Search.getImageCacheListByUuid(".*redis:.*"));
        assertEquals(Map.of("peer-b", List.of("sha1  date  3 KB  postgres:16")), Search.getImageCacheListByUuid(".*postgres.*"));
        // No match gives an empty map, not null.
        assertEquals(List.of(), List.copyOf(Search.getImageCacheListByUuid("mysql").keySet()));
        // A bare word such as nginx finds a line that only contains it, so a pattern need not
        // match the whole line.
        assertEquals("alpha", Search.getImageCacheMaps("nginx").get(0).get("peer_name"));

        Map<String, List<String>> docker = Search.getDockerListByUuid("redis.*");
        assertEquals(Map.of("peer-a", List.of("redis  latest  117MB"), "peer-b", List.of("redis  6  100MB")), docker);
        assertEquals(1, Search.getDockerImageMaps("busybox").size());
        assertEquals(0, Search.regexFieldDockerImages("alpine").size());
    }

    @Test
    void queryResultIsPrintedUnderEachPeersHeader() {
        // stdout is captured in UTF-8 with autoflush and restored in finally, so a failure cannot
        // leave later output redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            Search.printQuery(Search.getImageCacheListByUuid(".*nginx.*"));
            // A UUID with no discover record prints nothing, which is why the expected text holds
            // only alpha's block.
            Search.printQuery(Map.of("unknown-peer", List.of("ignored")));
        } finally {
            System.setOut(out);
        }
        // Header lines are joined with Constants.NL, while the other line ends use the platform
        // separator. Each block is a blank line, then the name, private IP, public IP and UUID,
        // then 60 dashes, the matched lines and a closing blank line.
        String sep = System.lineSeparator();
        assertEquals(sep + "Peer name :  alpha" + NL + "Private IP:  10.0.0.1" + NL + "Public IP :  198.51.100.1" + NL
                + "Peer UUID :  peer-a" + NL + "-".repeat(60) + sep + "sha1  date  2 KB  nginx:1" + sep + sep,
                bytes.toString(StandardCharsets.UTF_8));
        assertEquals(Map.of("peer-a", List.of("sha1  date  1 KB  redis:7")), Search.getImageCacheListByUuid("redis"));
    }
}

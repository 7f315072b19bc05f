/*
 * Opens RethinkDB connections through ConnStatic and ConnPool and checks three things: the
 * certificate path taken from the VFY_CERT_PATH property, the null result for a wrong path, and
 * the pool's idle count through lending, release, closing and shutdown.
 */
package com.prinetix.common.rdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rethinkdb.RethinkDB;
import com.rethinkdb.net.Connection;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs against the RethinkDB stand-in (stubs/rethinkdb); VFY_CERT_PATH is set by the surefire settings.
 */
class ConnTest {

    @Test
    void connectionIsOpenedWithTheCertificateAndDefaultDb() {
        try (Connection conn = ConnStatic.getConn()) {
            assertTrue(conn.isOpen());
            assertEquals(2L, (long) RethinkDB.r.expr(1).add(1).run(conn));
            // The server always lists its own rethinkdb system database, so this shows the query
            // really reached it.
            assertTrue(RethinkDB.r.dbList().<List<String>>run(conn).contains("rethinkdb"));
        }
    }

    @Test
    void wrongCertificatePathGivesNoConnection() {
        // The property is saved here and restored in finally, so later tests in the same JVM
        // connect with the real certificate.
        String certPath = System.getProperty("VFY_CERT_PATH");
        System.setProperty("VFY_CERT_PATH", "/nonexistent/cert.pem");
        try {
            assertEquals("/nonexistent/cert.pem", ConnStatic.getCertPath());
            assertNull(ConnStatic.getConn());
        } finally {
            System.setProperty("VFY_CERT_PATH", certPath);
        }
    }

    @Test
    void poolCreatesLendsReleasesResizesAndShutsDown() {
        // The filled size is read back through getMinimumSizePool, not assumed to be the argument
        // 2.
        ConnPool pool = ConnPool.getInstance().create(2);
        assertEquals(pool.getMinimumSizePool(), pool.getCurrentSize());

        Connection conn = pool.getConnection();
        assertTrue(conn.isOpen());
        assertEquals(pool.getMinimumSizePool() - 1, pool.getCurrentSize());
        pool.releaseConnection(conn);
        assertEquals(pool.getMinimumSizePool(), pool.getCurrentSize());
        // Without an argument one idle connection is closed and dropped, here the one just
        // returned, leaving the pool one below its minimum.
        pool.releaseConnection();
        assertEquals(pool.getMinimumSizePool() - 1, pool.getCurrentSize());
        assertFalse(conn.isOpen());

        Connection pooled = pool.getConnection();
        pool.releaseConnection(pooled);
        pool.shutdown();
        assertEquals(0, pool.getCurrentSize());
        assertFalse(pooled.isOpen());
        // An empty pool still lends a freshly opened connection but does not refill itself, so the
        // count stays 0 and the caller closes the connection by hand.
        Connection resized = pool.getConnection();
        assertNotSame(pooled, resized);
        assertTrue(resized.isOpen());
        assertEquals(0, pool.getCurrentSize());
        resized.close();
        assertEquals(20L, pool.getRdbConnectionTimeout());
    }
}

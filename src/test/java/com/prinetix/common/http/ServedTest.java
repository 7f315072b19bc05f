package com.prinetix.common.http;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test helper: one TestServer for a test class, serving a temporary folder; the HTTP status is cleared before each test.
 */
abstract class ServedTest {

    @TempDir
    static Path root;

    static TestServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestServer(root);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @BeforeEach
    void clearHttpStatus() {
        // HttpStatus is shared. Clearing it keeps a code from an earlier test from being read.
        HttpStatus.clearHttpStatus();
    }
}

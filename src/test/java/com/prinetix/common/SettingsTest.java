/*
 * Exercises three small helpers: Env lookups that take a process environment variable first, then
 * a JVM system property, then the caller's default; ExceptionCause logging, brief by default and
 * with a stack trace when VFY_LOG_TYPE is StackTrace; and the Elapsed stop watch. The Env test
 * leaves its system properties set. The logging test clears its property in a finally block, so
 * the full-trace mode cannot leak into later tests.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void environmentThenSystemPropertyThenDefault() {
        System.setProperty("VFY_TEST_INT", "42");
        System.setProperty("VFY_TEST_LONG", "9000000000");
        System.setProperty("VFY_TEST_BOOL", "true");
        // PATH already exists in the environment, so this property must lose to it, as the PATH
        // assertion below checks.
        System.setProperty("PATH", "property path");

        // The name is passed in lowercase yet still finds the property stored as VFY_TEST_INT.
        assertEquals(42, Env.getEnvInt("vfy_test_int".toCharArray(), 1));
        assertEquals(9_000_000_000L, Env.getEnvLong("VFY_TEST_LONG".toCharArray(), 1L));
        assertTrue(Env.getEnvBool("VFY_TEST_BOOL".toCharArray(), false));
        assertEquals(System.getenv("PATH"), Env.getEnvString("PATH".toCharArray(), "default"));
        assertEquals(7, Env.getEnvInt("VFY_TEST_UNSET".toCharArray(), 7));
        assertFalse(Env.getEnvBool("VFY_TEST_UNSET".toCharArray(), false));
        assertEquals("default", Env.getEnvString("VFY_TEST_UNSET".toCharArray(), "default"));

        // An unparsable value throws instead of falling back to the default.
        System.setProperty("VFY_TEST_INT", "forty-two");
        assertThrows(NumberFormatException.class, () -> Env.getEnvInt("VFY_TEST_INT".toCharArray(), 1));
    }

    @Test
    void exceptionsAreLoggedBriefOrWithTheirStackTrace() throws Exception {
        Path log = Path.of(Constants.CWD + "tinylog-test.log");
        ExceptionCause.log(new IOException("disk full"));
        assertTrue(Files.readString(log).contains("ERROR: IOException: disk full"));
        assertFalse(Files.readString(log).contains("at com.prinetix.common.SettingsTest"));

        // Switches on full stack traces; the finally block clears the property even if logging
        // fails, so later log calls return to the brief form.
        System.setProperty("VFY_LOG_TYPE", "StackTrace");
        try {
            ExceptionCause.log(new IOException("disk gone"));
        } finally {
            System.clearProperty("VFY_LOG_TYPE");
        }
        assertTrue(Files.readString(log).contains("java.io.IOException: disk gone"));
        assertTrue(Files.readString(log).contains("at com.prinetix.common.SettingsTest"));
    }

    @Test
    void stopWatchMeasuresUntilStopped() throws Exception {
        Elapsed elapsed = new Elapsed();
        Thread.sleep(60);
        elapsed.stop();
        long millis = elapsed.getInMilliseconds();
        assertTrue(millis >= 60, String.valueOf(millis));
        Thread.sleep(20);
        assertEquals(millis, elapsed.getInMilliseconds());
        assertEquals(String.valueOf(elapsed.getInNano()), elapsed.getElapsedInNano());
        // About 60 ms, truncated to whole seconds, gives "0".
        assertEquals("0", elapsed.getElapsedInSeconds());

        // start restarts the clock, so an immediate stop measures less than the earlier run of 60
        // ms or more.
        elapsed.start();
        elapsed.stop();
        assertTrue(elapsed.getInMilliseconds() < millis);
    }
}

package com.prinetix.common.unix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinetix.common.AppInstance;
import com.prinetix.common.Utils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProcessTest {

    private Process sleeper;

    // A sleep with a unique argument so that only this test's process matches
    private String startSleeper() throws Exception {
        // The argument runs from "300.5" to "30999.5" seconds, long enough to outlive the test and
        // unlikely to match any other process.
        String seconds = "30" + System.nanoTime() % 1000 + ".5";
        sleeper = new ProcessBuilder("sleep", seconds).start();
        return "sleep " + seconds;
    }

    @AfterEach
    void stopSleeper() {
        if (sleeper != null) {
            // The sleeper is forcibly ended after each test, so a failed assertion leaves nothing
            // running.
            sleeper.destroyForcibly();
        }
    }

    @Test
    void processIsFoundByItsCommandLineAndKilled() throws Exception {
        String commandLine = startSleeper();
        String pid = String.valueOf(sleeper.pid());

        PGrep pGrep = new PGrep().setCommandArgs(commandLine).execute();
        assertEquals(0, pGrep.getExitCode());
        assertArrayEquals(new int[]{(int) sleeper.pid()}, pGrep.getProcIds());
        assertTrue(PGrep.isExist(commandLine));
        assertEquals(List.of(pid), Utils.getProcessIDs(commandLine));
        assertTrue(Utils.isProcessIDExist(pid));
        assertTrue(AppInstance.isRunning(commandLine, "sleeper"));

        // Signal 9 makes the sleeper exit with 137, which is 128 + 9.
        PKill pKill = PKill.getInstance().setCommandOptions(commandLine).setSignal(9).setTimeout(10).exec();
        assertEquals(0, pKill.getExitCode());
        // The killed ids come back as a single string, here the one pid.
        assertEquals(pid, pKill.getKilledProcessIDs());
        assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS));
        assertEquals(137, sleeper.exitValue());

        assertFalse(PGrep.isExist(commandLine));
        assertFalse(AppInstance.isRunning(commandLine, "sleeper"));
        assertFalse(Utils.isProcessIDExist(pid));
        PKill none = PKill.getInstance().setCommandOptions(commandLine).exec();
        // When nothing matches, the exit code is 3 and stdout is empty.
        assertEquals(3, none.getExitCode());
        assertEquals("", none.getStdout());
    }

    @Test
    void twoMatchingProcessesExist() throws Exception {
        String commandLine = startSleeper();
        // A second process with the same command line must still count as existing.
        Process twin = new ProcessBuilder(commandLine.split(" ")).start();
        try {
            assertTrue(PGrep.isExist(commandLine));
        } finally {
            twin.destroyForcibly();
        }
    }

    @Test
    void killByProcessIdsDefaultsToTerm() throws Exception {
        startSleeper();
        // Signal 0 falls back to TERM, so the exit value is 143, which is 128 + 15.
        PKill pKill = PKill.getInstance().setSignal(0);
        assertEquals(0, pKill.killByProcessIDs(new int[]{(int) sleeper.pid()}));
        assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS));
        assertEquals(143, sleeper.exitValue());
        // Killing a pid that has already exited gives 1.
        assertEquals(1, PKill.getInstance().killByProcessIDs(new int[]{(int) sleeper.pid()}));

        String commandLine = startSleeper();
        assertEquals(0, PKill.getInstance().setSignal(0).setCommandOptions(commandLine).setTimeout(10).exec().getExitCode());
        assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS));
        assertEquals(143, sleeper.exitValue());
    }

    @Test
    void userAndGroupIds() throws Exception {
        Process id = new ProcessBuilder("id", "-u").start();
        // getUid and getGid must equal the trimmed output of id, as strings.
        assertEquals(new String(id.getInputStream().readAllBytes()).trim(), ID.getUid());
        Process gid = new ProcessBuilder("id", "-g").start();
        assertEquals(new String(gid.getInputStream().readAllBytes()).trim(), ID.getGid());
    }
}

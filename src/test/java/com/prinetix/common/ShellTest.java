/*
 * Runs real shell commands through the process wrappers TShell, ShellProcess, Exec, CmdExecute,
 * Shell and Spawn, and pins down how each reports output, exit codes, timeouts and a missing
 * working directory. TShell and CmdExecute signal their own failures with negative codes: -3 when
 * the timeout fires and -2 for a directory that does not exist. ShellProcess reports 36904 for the
 * missing directory instead. Wrappers are set up with chained setters and then run with an exec
 * call, while Exec and Spawn are called statically. JUnit temporary directories keep file side
 * effects out of the working directory.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellTest {

    @TempDir
    Path dir;

    @Test
    void tshellGivesOutputExitCodeAndEvents() {
        List<String> events = new ArrayList<>();
        // Only stdout lines reach the event consumer; the stderr line is kept apart and comes back
        // from getError with a trailing space.
        TShell shell = new TShell().setCommand("echo one; echo two; echo oops >&2; exit 3")
                .setEnvironment(Map.of("VFY_TEST", "x")).exec(events::add);
        assertEquals(3, shell.getExitCode());
        assertEquals(List.of("one", "two"), shell.getListStdOut());
        assertEquals(List.of("one", "two"), events);
        assertEquals("oops ", shell.getError());

        // In login mode $0 expands to /bin/bash, so the command runs under bash, and the given
        // environment still reaches it.
        TShell login = new TShell().setLogin(true).setCommandVargs("echo $0 $VFY_TEST").setEnvironment(Map.of("VFY_TEST", "set")).exec();
        assertEquals("/bin/bash set", login.getStdOut().trim());
    }

    @Test
    void tshellTimeoutAndMissingDirectory() {
        // The 300 ms timeout fires long before sleep 5 ends; the wrapper reports -3 and marks the
        // run unfinished.
        TShell slow = new TShell().setCommand("sleep 5").setTimeout(300).setTimeUnit(TimeUnit.MILLISECONDS).exec();
        assertEquals(-3, slow.getExitCode());
        assertFalse(slow.getIsFinished());

        // 200000 bytes on stderr is far more than a pipe buffer holds. The run can only exit 0
        // with the whole text captured if stderr is read while the command is still running.
        TShell noisy = new TShell().setCommand("head -c 200000 /dev/zero | tr '\\0' x >&2").setTimeout(5).exec();
        assertEquals(0, noisy.getExitCode());
        assertEquals(200000, noisy.getStdErr().length());

        TShell missing = new TShell().setWorkingDirectory(dir.resolve("missing").toString()).setCommand("pwd").exec();
        assertEquals(-2, missing.getExitCode());
        assertTrue(missing.getError().contains("missing"), missing.getError());
    }

    @Test
    void execTimeoutEndsACommandThatKeepsItsOutputOpen() {
        long start = System.nanoTime();
        // sleep 3 must be cut short: the result is FAILED and marked as forcibly killed, and the
        // call returns in under 2.5 s, less than the command would take.
        Exec.ExecResult result = Exec.cmdLine("sleep 3", 1, 1024);
        assertEquals(Exec.ExecResult.ExecStatus.FAILED, result.getExecStatus());
        assertTrue(result.getKilledForcibly());
        assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(2500));
    }

    @Test
    void shellProcessTimeoutEndsTheCommand() {
        // Every ShellProcessType must honour the timeout, so the loop covers all enum values and
        // puts the type name in each failure message.
        for (ShellProcess.ShellProcessType type : ShellProcess.ShellProcessType.values()) {
            long start = System.nanoTime();
            ShellProcess slow = new ShellProcess().setCommand("sleep 5").setTimeout(300).setTimeUnit(TimeUnit.MILLISECONDS).exec(type);
            assertEquals(137, slow.getExitCode(), type.name());
            assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(2500), type.name());
        }
    }

    @Test
    void failedStartLeavesTheThreadUsable() {
        // Failing starts alternate with normal runs. If a start error left shared state broken,
        // the next ordinary run would fail.
        String missing = dir.resolve("missing").toString();
        assertEquals(-2, new TShell().setWorkingDirectory(missing).setCommand("pwd").exec().getExitCode());
        assertEquals(0, new TShell().setCommand("sleep 0.2; echo hi").exec().getExitCode());
        assertEquals(36904, new ShellProcess().setDirectory(missing).setCommand("true").exec().getExitCode());
        assertEquals(0, new TShell().setCommand("sleep 0.2; id -u").exec().getExitCode());
        assertEquals(1, Exec.cmdLine("no-such-command-vfy").getReturnCode());
        // The command must not run at all when its directory is missing: the error names the path,
        // and no made.txt appears in Constants.CWD.
        Exec.ExecResult notRun = Exec.cmdLine(null, "touch made.txt", missing, 5, 1024, null);
        assertEquals("Directory " + missing + " not found", notRun.getOtherError());
        assertFalse(Files.exists(Path.of(Constants.CWD, "made.txt")));
        assertEquals(0, new TShell().setCommand("sleep 0.2; uname -s").exec().getExitCode());
    }

    @Test
    void cmdExecuteReportsAMissingWorkingDirectory() {
        CmdExecute missing = new CmdExecute().setWorkingDirectory(dir.resolve("missing").toString()).setCommand("pwd").execCmd();
        assertEquals(-2, missing.getReturnCode());
        assertTrue(missing.getStdErr().contains("missing"), missing.getStdErr());
    }

    @Test
    void execDecodesUtf8Output() {
        // printf writes the two octal bytes of the UTF-8 form of ü; the output must decode to that
        // single character, not two.
        assertEquals("Z\u00fcrich", Exec.cmdLine(new String[]{"printf", "Z\\303\\274rich"}).getStdOut());
    }

    @Test
    void shellProcessRunsOnlyTheCommandLastSet() throws Exception {
        Path log = dir.resolve("log.txt");
        // getInstance hands back a shared object, and the file is appended to. The second exec
        // must run only the new command, or a second "first" line would appear.
        ShellProcess.getInstance().setCommand("echo first >> " + log).exec();
        ShellProcess.getInstance().setCommand("echo second >> " + log).exec();
        assertEquals("first\nsecond\n", Files.readString(log));
    }

    @Test
    void cmdExecuteRunsInItsWorkingDirectory() throws Exception {
        Files.writeString(dir.resolve("marker.txt"), "");
        // The spaces inside the command and the newline between the ls and echo output collapse,
        // so stdout reads "marker.txt env" on one line.
        CmdExecute listing = new CmdExecute().setWorkingDirectory(dir.toString()).setCommand("ls;   echo   $VFY_TEST")
                .setEnvironment(Map.of("VFY_TEST", "env")).execCmd();
        assertEquals(0, listing.getReturnCode());
        assertEquals("marker.txt env", listing.getStdOut());
        // setStdoutAsIs keeps the double space and the trailing newline untouched.
        assertEquals("a  b\n", new CmdExecute().setStdoutAsIs(true).setCommand("echo 'a  b'").execCmd().getStdOut());

        CmdExecute failed = new CmdExecute().setCommand("echo bad  news >&2; exit 4").execCmd();
        assertEquals(4, failed.getReturnCode());
        // stderr is collapsed the same way, so "bad  news" comes back with one space.
        assertEquals("bad news", failed.getStdErr());
        // getStdOutErr gives all three results as strings, including the return code.
        assertEquals(Map.of("stdout", "", "stderr", "bad news", "rc", "4"), failed.getStdOutErr());

        assertEquals("hello", new CmdExecute().setCommand("echo hello").exec().getStdOut().trim());
        // A timeout of 1 in the default unit and one of 300 in milliseconds both end sleep 5 with
        // -3.
        assertEquals(-3, new CmdExecute().setCommand("sleep 5").setTimeout(1).exec().getReturnCode());
        assertEquals(-3, new CmdExecute().setCommand("sleep 5").setTimeout(300).setTimeUnit(TimeUnit.MILLISECONDS).execCmd().getReturnCode());
        // execSimple hands back the running Process, and the caller reads its output directly.
        Process process = new CmdExecute().setCommand("echo simple").execSimple().getProcess();
        assertEquals("simple", new BufferedReader(process.inputReader()).readLine());
        // Running with no command set throws instead of starting a shell.
        assertThrows(IllegalArgumentException.class, () -> new CmdExecute().execCmd());
    }

    @Test
    void shellRunsSyncAndAsync() throws Exception {
        // A list given to Process still goes through a shell: $VFY_TEST expands to the value set
        // in the environment.
        Shell shell = new Shell().setEnvironment(Map.of("VFY_TEST", "sync")).Process(List.of("echo", "$VFY_TEST"));
        assertEquals(0, shell.getReturnCode());
        assertEquals("sync", shell.getStdout());
        assertTrue(shell.isFinished());
        // A single "exit 2" element runs as a shell statement, and its status becomes the return
        // code.
        assertEquals(2, new Shell().setTimeout(5).Process(List.of("exit 2")).getReturnCode());

        // The stdout reader also yields the "err" line, so the async process merges both streams
        // in the order sh writes them.
        Shell async = new Shell().asyncProcess(List.of("/bin/sh", "-c", "echo async; echo err >&2"));
        try (BufferedReader reader = new BufferedReader(async.getStdoutInputStreamReader())) {
            assertEquals("async", reader.readLine());
            assertEquals("err", reader.readLine());
        }
    }

    @Test
    void shellProcessExitCodesAndDirectory() throws Exception {
        ShellProcess ok = new ShellProcess().setDirectory(dir.toString()).setCommand("touch made.txt").exec();
        assertEquals(0, ok.getExitCode());
        assertTrue(Files.exists(dir.resolve("made.txt")));
        // A list command with the STDOUT type still runs as shell syntax, so exit 5 sets the exit
        // code.
        assertEquals(5, new ShellProcess().setCommand(List.of("exit", "5")).exec(ShellProcess.ShellProcessType.STDOUT).getExitCode());

        ShellProcess missing = new ShellProcess().setDirectory(dir.resolve("missing").toString()).setCommand("true").exec();
        assertEquals(36904, missing.getExitCode());
        assertTrue(missing.getError().contains("missing"));
    }

    @Test
    void execCmdLineAndSpawn() throws Exception {
        Exec.ExecResult result = Exec.cmdLine("ls " + dir);
        assertEquals(0, result.getReturnCode());
        // The temporary directory is still empty here, so ls prints nothing.
        assertEquals("", result.getStdOut());
        Exec.ExecResult failed = Exec.cmdLine(new String[]{"ls", dir.resolve("missing").toString()});
        assertEquals(2, failed.getReturnCode());
        assertTrue(failed.getStdErr().contains("No such file"));
        List<String> states = new ArrayList<>();
        // For a single run of true the callback fires twice; each call records the return code it
        // sees at that moment.
        Exec.cmdLine("true", r -> states.add(String.valueOf(r.getReturnCode())));
        assertEquals(2, states.size());
        // A blank command is rejected with this message before anything runs.
        assertEquals("The command string or commandArgs array was null or empty.", Exec.cmdLine(" ").getOtherError());
        assertEquals(1, Exec.cmdLine("no-such-command-vfy").getReturnCode());

        Path source = Files.writeString(dir.resolve("source.txt"), "spawned");
        Path target = dir.resolve("target.txt");
        // Spawn does not wait for cp, so the test polls for the target up to 50 times at 100 ms
        // each, five seconds in all.
        Spawn.command(List.of("cp", source.toString(), target.toString()));
        for (int i = 0; i < 50 && !Files.exists(target); i++) {
            Thread.sleep(100);
        }
        assertEquals("spawned", Files.readString(target));
    }
}

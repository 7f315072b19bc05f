/*
 * Runs an external command as a child process and captures its exit code, standard output and
 * standard error in a mutable ExecResult. Every public overload fills in defaults and delegates to
 * the six-argument cmdLine. That method builds a ProcessBuilder from either a whitespace-split
 * string or an argument array and starts it. It then drains both output streams on two separate
 * threads while waiting up to the timeout, and finally collects the results. An optional callback
 * receives the same ExecResult object at start, and again at exit or failure. Buffer size and heap
 * versus off-heap allocation can be tuned through environment variables read via Env.
 */
package com.prinetix.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"preview", "Duplicates"})
public final class Exec {
    // Timeout in seconds for the overloads that take none; cmdLine hands it to waitFor with
    // TimeUnit.SECONDS.
    private static final int DEFAULT_MAX_TIMEOUT = 120;
    // Chunk size in bytes for the stream readers, computed once at class load from the environment
    // by getDefaultMaxBufsize.
    private static final int DEFAULT_MAX_BUFSIZE = getDefaultMaxBufsize();

    // Throws so that even reflective instantiation fails, since the class only offers static
    // methods.
    private Exec() {
        throw new IllegalStateException(this.getClass().getName());
    }

    public static ExecResult cmdLine(String command) {
        return cmdLine(null, command, null, DEFAULT_MAX_TIMEOUT, DEFAULT_MAX_BUFSIZE, null);
    }

    public static ExecResult cmdLine(String[] cmdArgs, Consumer<ExecResult> callback) {
        return cmdLine(cmdArgs, null, null, DEFAULT_MAX_TIMEOUT, DEFAULT_MAX_BUFSIZE, callback);
    }

    public static ExecResult cmdLine(String command, Consumer<ExecResult> callback) {
        return cmdLine(null, command, null, DEFAULT_MAX_TIMEOUT, DEFAULT_MAX_BUFSIZE, callback);
    }

    public static ExecResult cmdLine(String command, int timeout, int bufSize) {
        return cmdLine(null, command, null, timeout, bufSize, null);
    }

    public static ExecResult cmdLine(String[] command) {
        return cmdLine(command, null, null, DEFAULT_MAX_TIMEOUT, DEFAULT_MAX_BUFSIZE, null);
    }

    // Returns the same ExecResult the callback sees. When command is non-null it is used and
    // commandArgs is ignored. A non-null directory must exist, or the process is not started.
    // Input checks that fail set only otherError and leave execStatus null. Failures after the
    // start attempt leave FAILED and a nonzero return code.
    public static ExecResult cmdLine(String[] commandArgs, String command, String directory, int timeout, int bufSize, Consumer<ExecResult> callback) {
        var execResult = new ExecResult();

        // The early return needs both inputs to be missing; either one being present is enough to
        // continue.
        if (StringUtils.isBlank(command) && ArrayUtils.isEmpty(commandArgs)) {
            execResult.setOtherError("The command string or commandArgs array was null or empty.");
            return execResult;
        }

        // Declared outside the try so that the catch and finally blocks can destroy it.
        Process process = null;

        try {

            // StringUtils.split breaks only on whitespace and ignores quotes, so an argument
            // containing spaces needs the array overloads.
            var processBuilder = (command != null) ? new ProcessBuilder(StringUtils.split(command)) : new ProcessBuilder(commandArgs);
            if (directory != null) {
                File directoryFile = new File(directory);

                if (Files.exists(directoryFile.toPath())) {
                    processBuilder.directory(directoryFile);
                }
                else {
                    // Returns before anything starts, so no callback runs and execStatus stays
                    // null.
                    execResult.setOtherError("Directory " + directory + " not found");
                    return execResult;
                }
            }

            process = processBuilder.start();
            // The callback sees STARTED here, before any output has been read.
            execResult.execStatus = ExecResult.ExecStatus.STARTED;
            execResult.setAlive(process.isAlive());
            notifyCallback(callback, execResult);

            InputStream stdOut = process.getInputStream();
            InputStream stdErr = process.getErrorStream();
            // Both streams are drained concurrently, each on a fresh thread, before the wait
            // starts. Otherwise a child that fills its pipe buffer would block, and waitFor would
            // run until the timeout.
            var stdOutRead = CompletableFuture.supplyAsync(() -> getStdFromProcess(stdOut, bufSize), r -> new Thread(r).start());
            var stdErrRead = CompletableFuture.supplyAsync(() -> getStdFromProcess(stdErr, bufSize), r -> new Thread(r).start());

            // The boolean result is ignored. If the process still runs after the timeout,
            // exitValue on the next line throws IllegalThreadStateException. Control then goes to
            // the catch block, where the process is killed and the result is marked FAILED without
            // its output.
            process.waitFor(timeout, TimeUnit.SECONDS);

            execResult.setReturnCode(process.exitValue());
            // get blocks until the reader thread reaches end of stream.
            execResult.setStdOut(stdOutRead.get());
            execResult.setStdErr(stdErrRead.get());
            execResult.execStatus = ExecResult.ExecStatus.EXITED;
            notifyCallback(callback, execResult);
        }
        catch (Exception e) {
            // Killing the process before handleException means killedForcibly is already set when
            // the failure callback sees the result.
            if (process != null) {
                assureProcessDestroyed(process, execResult);
            }
            handleException(execResult, e, callback);

            // Restores the interrupt flag that waitFor cleared, so callers further up can still
            // see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            return execResult;
        }
        finally {
            // Runs on every path, including after the return in the catch block; a second call on
            // a dead process only refreshes isAlive.
            assureProcessDestroyed(process, execResult);
        }

        return execResult;
    }

    private static void notifyCallback(Consumer<ExecResult> callback, ExecResult result) {
        if (callback != null) {
            callback.accept(result);
        }
    }

    // A zero return code is replaced with 1, so a failure is never reported as 0. For example, a
    // timeout leaves returnCode at its default 0, which becomes 1, while a code that was already
    // set is kept.
    private static void handleException(ExecResult result, Exception e, Consumer<ExecResult> callback) {
        if (result.getReturnCode() == 0) {
            result.setReturnCode(1);
        }
        result.setExeceptionMessage(e.getMessage());
        result.setStackException(e.getStackTrace());
        result.execStatus = ExecResult.ExecStatus.FAILED;
        notifyCallback(callback, result);
    }

    // Sets killedForcibly only if the process was still alive. isAlive is then read again without
    // waiting for termination, so it can still be true right after destroyForcibly.
    private static void assureProcessDestroyed(Process process, ExecResult execResult) {
        if (process != null) {
            if (process.isAlive()) {
                process.destroyForcibly();
                execResult.setKilledForcibly(true);
            }
            execResult.setAlive(process.isAlive());
        }
    }

    // Reads the stream to its end in chunks of bufSize bytes and decodes all bytes as UTF-8 at
    // once, so a multi-byte character split across two reads still decodes correctly. bufSize
    // limits each read, not the total output. On any exception the error is logged and an empty
    // string is returned, dropping whatever had been read.
    private static String getStdFromProcess(InputStream inputStream, int bufSize) {
        // Allocate off-heap memory only if enableAllocate is false
        boolean allocate = Exec.enableAllocate();

        try (ReadableByteChannel stdChannel = Channels.newChannel(inputStream)) {
            ByteBuffer stdBuffer = !allocate ? ByteBuffer.allocateDirect(bufSize) : ByteBuffer.allocate(bufSize);

            ByteArrayOutputStream stdString = new ByteArrayOutputStream();
            while (stdChannel.read(stdBuffer) != -1) {
                // flip switches the buffer from filling to draining so get returns the bytes just
                // read; clear then makes the whole buffer writable for the next read.
                stdBuffer.flip();
                while (stdBuffer.hasRemaining()) {
                    stdString.write(stdBuffer.get());
                }
                stdBuffer.clear();
            }
            return stdString.toString(StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            ExceptionCause.log(e);
        }
        return "";
    }

    // Reads an integer from the environment variable named by the character array, falling back to
    // 102,400. The value is passed to Utils.enforceMinMax with 102,400 as the lower and 1,048,576
    // as the upper bound.
    private static int getDefaultMaxBufsize() {
        final int DEFAULT_MAX_BUFSIZE = 102_400;
        final char[] ENV_DEFAULT_MAX_BUFSIZE = { 'V', 'F', 'Y', '_', 'D', 'E', 'F', 'A', 'U', 'L', 'T', '_', 'M', 'A', 'X', '_',
                'B', 'U', 'F', 'S', 'I', 'Z', 'E' };

        final int envVariableDefaultMaxBufSize = Env.getEnvInt(ENV_DEFAULT_MAX_BUFSIZE, DEFAULT_MAX_BUFSIZE);

        return Utils.enforceMinMax(envVariableDefaultMaxBufSize, DEFAULT_MAX_BUFSIZE, 1_048_576);
    }

    /**
     * Whether buffers are allocated on the heap instead of off-heap.
     * It can be set as environment variable; by default heap allocation is disabled, so off-heap memory will be
     * allocated.
     * @return true if heap allocation is enabled
     */
    private static boolean enableAllocate() {
        final boolean ENABLE_ALLOCATE = false;
        final char[] ENV_ENABLE_ALLOCATE = { 'V', 'F', 'Y', '_', 'E', 'N', 'A', 'B', 'L', 'E', '_', 'A', 'L', 'L', 'O', 'C',
                'A', 'T', 'E' };

        return Env.getEnvBool(ENV_ENABLE_ALLOCATE, ENABLE_ALLOCATE);
    }

    // Mutable result shared between cmdLine and the callback. Fields keep their defaults when the
    // step that sets them is never reached, so an early failure leaves empty output and a null
    // execStatus.
    public static final class ExecResult {
        /**
         * Null until the process starts, then STARTED, and finally EXITED or FAILED.
         */
        private ExecStatus execStatus;

        public enum ExecStatus {
            STARTED,
            EXITED,
            FAILED
        }

        private int returnCode = 0;
        private boolean isAlive = false;
        private String stdOut = "";
        private String stdErr = "";
        private boolean killedForcibly = false;
        /**
         * Set only by input checks that fail before a process starts; exceptions go to
         * execeptionMessage and stackException instead.
         */
        private String otherError = "";
        private StackTraceElement[] stackException = new StackTraceElement[]{};
        private String execeptionMessage = "";

        public String getOtherError() {
            return otherError;
        }

        public void setOtherError(String otherError) {
            this.otherError = otherError;
        }

        public boolean isAlive() {
            return isAlive;
        }

        public void setAlive(boolean alive) {
            isAlive = alive;
        }

        public int getReturnCode() {
            return returnCode;
        }

        public ExecStatus getExecStatus() {
            return execStatus;
        }

        public void setReturnCode(int returnCode) {
            this.returnCode = returnCode;
        }

        public String getStdOut() {
            return stdOut;
        }

        public void setStdOut(String stdOut) {
            this.stdOut = stdOut;
        }

        public String getStdErr() {
            return stdErr;
        }

        public void setStdErr(String stdErr) {
            this.stdErr = stdErr;
        }

        public void setKilledForcibly(boolean killedForcibly) {
            this.killedForcibly = killedForcibly;
        }

        public boolean getKilledForcibly() {
            return killedForcibly;
        }

        public StackTraceElement[] getStackException() {
            return stackException;
        }

        public void setStackException(StackTraceElement[] stackException) {
            this.stackException = stackException;
        }

        public String getExeceptionMessage() {
            return execeptionMessage;
        }

        public void setExeceptionMessage(String execeptionMessage) {
            this.execeptionMessage = execeptionMessage;
        }
    }
}

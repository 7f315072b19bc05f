/*
 * Runs a command through the platform shell (cmd.exe /c on Windows, bash -c or -lc on Unix) with a
 * timeout, a working directory and extra environment, then collects its output and exit status.
 * Callers configure it with chained setters and then call exec. exec starts the process, reads
 * stdout on one thread and stderr on another, waits up to the timeout, and joins both readers
 * before building stdOut. Stdout lines are kept in arrival order and can also be streamed to an
 * IShell callback. Results stay on the instance for the getters: exit code, stdout, stderr or an
 * error message.
 */
package com.prinetix.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public final class TShell {
    private String                       error;
    private IShell                       iShell;
    private Process                      process;
    private int                          timeout                = 90;
    /**
     * Holds the process exit value, or a negative code set by exec: -2 for an I/O error or
     * interruption, -3 for a timeout kill, -4 when the exit value could not be read. It stays 0 in
     * simple mode.
     */
    private int                          exitCode               = 0 ;
    private boolean                      login                  = false;
    /**
     * When true, exec only starts the process and returns. Output is not read, and the caller
     * handles the Process.
     */
    private boolean                      simple                 = false;
    private boolean                      isFinished             = false;
    private String                       workingDirectory       = Constants.PWD;
    private ProcessBuilder               processBuilder;
    private Map<String, String>          environment;
    private TimeUnit                     timeUnit               = TimeUnit.SECONDS;
    private List<String>                 command                = new ArrayList<>();
    private String                       lineSeparator          = System.lineSeparator();
    private final AtomicReference<String> stdOut                = new AtomicReference<>();
    private final AtomicReference<String> stdErr                = new AtomicReference<>();
    /**
     * Non-blank stdout lines, appended by the reader thread and read by setStdOut after the join.
     */
    private final CopyOnWriteArrayList<String> orderedOutput    = new CopyOnWriteArrayList<>();

    /**
     * Appends lineSeparator after every line, including the last. For example, lines a and b with
     * separator \n give "a\nb\n".
     */
    private void setStdOut() {
        StringBuilder sb = new StringBuilder();
        for (String s :this.orderedOutput) {
            sb.append(s).append(this.lineSeparator);
        }
        this.stdOut.set(sb.toString());
    }

    /**
     * Runs on its own thread and reads stderr as UTF-8 until end of stream, so it returns only
     * once the process closes its error stream.
     */
    private void setStdErr() {
        try (InputStream errorStream = this.process.getErrorStream()) {
            this.stdErr.set(IOUtils.toString(errorStream, StandardCharsets.UTF_8));
        } catch (IOException ioe) {
            ExceptionCause.log(ioe);
        }
    }

    public TShell setSimple(boolean simple) {
        this.simple                  = simple;
        return this;
    }

    public TShell setLogin(boolean login) {
        this.login                   = login;
        return this;
    }

    public TShell setTimeout(int timeout) {
        this.timeout                 = timeout;
        return this;
    }

    public TShell setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit                = timeUnit;
        return this;
    }

    public TShell setCommand(String command) {
        List<String> tmpCommand = new ArrayList<>();
        tmpCommand.add(command);
        this.command                 = tmpCommand;
        return this;
    }

    /**
     * Joins the array elements with single spaces into one string, so the shell parses them as one
     * command line. Quoting inside elements is up to the caller.
     */
    public TShell setCommand(String[] command) {
        List<String> tmpCommand = new ArrayList<>();
        tmpCommand.add(String.join(" ", command));
        this.command                 = tmpCommand;
        return this;
    }

    public TShell setCommand(List<String> command) {
        List<String> tmpCommand = new ArrayList<>();
        tmpCommand.add(String.join(" ", command));
        this.command                 = tmpCommand;
        return this;
    }

    /**
     * Unlike setCommand, each element stays a separate argument after the shell option.
     */
    public TShell setCommandVargs(String... command) {
        this.command                 =  new ArrayList<>(Arrays.asList(command));
        return this;
    }

    public TShell setLineSeparator(String separator) {
        this.lineSeparator           = separator;
        return this;
    }

    public TShell setWorkingDirectory(final String path) {
        this.workingDirectory        = path;
        return this;
    }

    /**
     * In exec these entries are added on top of the inherited environment; they do not replace it.
     */
    public TShell setEnvironment(Map<String, String> environment) {
        this.environment             = environment;
        return this;
    }

    public TShell exec(IShell iShell) {
        this.iShell                  = iShell;
        exec();
        return this;
    }

    public TShell exec() {
        // Stores the shell-prefixed list back into command. For example, "ls -l" becomes
        // [/bin/bash, -c, ls -l] on Unix.
        this.command                 = chooseShell(this.command);
        processBuilder               = new ProcessBuilder().command(this.command);
        processBuilder.directory(new File(this.workingDirectory));
        if (MapUtils.isNotEmpty(this.environment)) {
            processBuilder.environment().putAll(this.environment);
        }
        try {
            process                  = processBuilder.start();
            if (this.simple) {
                return this;
            }
            // Both streams are drained on separate threads during the wait, so a process that
            // fills a pipe buffer cannot stall waitFor.
            Thread outputReader       = new Thread(this::readOutput);
            outputReader.start();
            Thread errorReader        = new Thread(this::setStdErr);
            errorReader.start();
            // isFinished is false when the timeout elapses before the process exits.
            this.isFinished          = process.waitFor(this.timeout, this.timeUnit);
            if (!this.isFinished && process.isAlive()) {
                process.destroyForcibly();
                this.exitCode        = -3;
            } else {
                this.exitCode        = process.exitValue();
            }
            // Joining both readers before setStdOut means orderedOutput and stdErr are complete
            // when stdOut is built.
            outputReader.join();
            errorReader.join();
            setStdOut();
        } catch (IOException | InterruptedException e) {
            this.exitCode            = -2;
            this.error               = ExceptionUtils.getMessage(e);
            // The interrupt status is restored after the child is killed, so callers further up
            // still see the interruption.
            if (e instanceof InterruptedException) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        } catch (IllegalThreadStateException ex) {
            this.exitCode            = -4;
            this.error               = ExceptionUtils.getMessage(ex);
        }
        return this;
    }

    private void readOutput() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are left out of the collected output but are still passed to the
                // IShell listener.
                if (StringUtils.isNotBlank(line)) {
                    this.orderedOutput.add(line);
                }
                if (this.iShell != null) {
                    this.iShell.updateEvent(line);
                }
            }
        } catch (IOException ioe) {
            ExceptionCause.log(ioe);
        }
    }

    public void destroy() {
        // Uses destroy, a normal termination request, not the forced kill in exec. It does nothing
        // before exec or after the process has finished.
        if (this.process != null && !this.isFinished && this.process.isAlive()) {
            this.process.destroy();
        }
    }

    /**
     * Builds the shell prefix for the current OS. On an OS that is neither Windows nor Unix, the
     * command is returned with no prefix.
     */
    private List<String> chooseShell(List<String> command) {
        List<String> assembleCommand = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            String windowsCmdOption  = "/c";
            String windowsSystemDrive = System.getenv("SystemDrive");
            // Built from the SystemDrive environment variable; for example, C: gives
            // C:\Windows\System32\cmd.exe.
            String windowsCmd        = windowsSystemDrive + "\\Windows\\System32\\cmd.exe";
            assembleCommand.add(windowsCmd);
            assembleCommand.add(windowsCmdOption);
        }
        if (SystemUtils.IS_OS_UNIX)   {
            String unixBash                   = "/bin/bash";
            // -lc runs bash as a login shell, so profile files are read before the command runs;
            // -c does not read them.
            String unixBashLoginOption        = "-lc";
            String unixBashWithoutLoginOption = "-c";
            assembleCommand.add(unixBash);
            if (this.login) {
               assembleCommand.add(unixBashLoginOption);
            } else {
                assembleCommand.add(unixBashWithoutLoginOption);
            }
        }
        assembleCommand.addAll(command);
        return assembleCommand;
    }

    /**
     * Prefers stderr text, with every CR and LF replaced by a space so a multi-line message
     * becomes one line. Otherwise it falls back to the exception message from exec, or null when
     * neither exists.
     */
    public String getError() {
        if (StringUtils.isNotBlank(this.stdErr.get())) {
            return this.stdErr.get().replaceAll("\\r|\\n", " ");
        }
        return this.error;
    }

    public int getExitCode() {
        return this.exitCode;
    }

    public Process getProcess() {
        return this.process;
    }

    public boolean getIsFinished() {
        return this.isFinished;
    }

    public ProcessBuilder getProcessBuilder() {
        return this.processBuilder;
    }

    public String getStdOut() {
        return this.stdOut.get();
    }

    public String getStdErr() {
        return this.stdErr.get();
    }

    /**
     * Splits on LF or CRLF. Blank stdout gives a new empty list; otherwise the result is a
     * fixed-size list.
     */
    public List<String> getListStdOut() {
        if (StringUtils.isNotBlank(this.stdOut.get())) {
            return Arrays.asList(this.stdOut.get().split("\\r?\\n"));
        }
        return new ArrayList<>(0);
    }

    public List<String> getListStdError() {
        if (StringUtils.isNotBlank(this.stdErr.get())) {
            return Arrays.asList(Objects.requireNonNull(this.stdErr.get()).split("\\r?\\n"));
        }
        return new ArrayList<>(0);
    }

    /**
     * Starts a shell with an empty command only to read the ProcessBuilder environment, which
     * holds the variables inherited from this JVM, sorted into a TreeMap. MSYSTEM is checked
     * first, so an MSYS environment that also sets SHELL reports MSYS. CYGWIN or SHELL gives
     * CYGWIN, and anything else gives CMD.
     */
    public static TShellType getType() {
        Map<String, String> treeMap = new TreeMap<>(new TShell()
                                                   .setCommand("")
                                                   .exec()
                                                   .getProcessBuilder()
                                                   .environment());
        if (MapUtils.isNotEmpty(treeMap)) {
            if (treeMap.containsKey("MSYSTEM")) {
                return TShellType.MSYS;
            } else if (treeMap.containsKey("CYGWIN") || treeMap.containsKey("SHELL")) {
                return TShellType.CYGWIN;
            }
        }
        return TShellType.CMD;
    }

}

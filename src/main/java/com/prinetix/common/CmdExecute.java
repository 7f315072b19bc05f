/*
 * Runs one shell command through TShell, either directly or wrapped in a docker exec call against
 * a named container, and keeps its exit code and output for later reads. Callers set options
 * through the fluent setters first, then call one of exec, execSimple or execCmd. Each of those
 * creates a new TShell and overwrites the shared result fields. Only execCmd uses the working
 * directory, environment, container settings and stdout collapsing; exec copies raw output and
 * execSimple keeps just the Process. The getters report whatever the last run left, or the field
 * defaults if nothing ran.
 */
package com.prinetix.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

/**
 * Executes a command either directly or inside a docker container.
 */
public final class CmdExecute {
    /**
     * Replaced by each exec variant, so it always refers to the latest run.
     */
    private TShell shell;
    private String stdOut;
    private String stdErr;
    private String command;
    /**
     * Stays 0 until a run sets it, so getStdOutErr reports "0" before any run.
     */
    private int returnCode;
    private Process process;
    /**
     * Read together with timeUnit; the defaults give 30 seconds.
     */
    private int timeout = 30;
    private String containerName;
    private boolean bLogin = false;
    private boolean bStdoutAsIs = false;
    /**
     * Like environment, this is applied only by execCmd; exec and execSimple never pass it to
     * TShell.
     */
    private String workingDirectory = Constants.CWD;
    private Map<String, String> environment;

    /**
     * Used when only the container name is set through the one-argument setContainerOptions.
     */
    private String containerUser = "vfypeer";
    private TimeUnit timeUnit = TimeUnit.SECONDS;

    /**
     * When set, stdout of a successful command is kept as is instead of collapsing whitespace.
     */
    public CmdExecute setStdoutAsIs(boolean bStdoutAsIs) {
        this.bStdoutAsIs = bStdoutAsIs;
        return this;
    }

    public CmdExecute setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public CmdExecute setLogin(boolean bLogin) {
        this.bLogin = bLogin;
        return this;
    }

    public CmdExecute setCommand(String command) {
        this.command = command;
        return this;
    }

    public CmdExecute setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
        return this;
    }

    public CmdExecute setContainerOptions(String containerName, String containerUser) {
        this.containerUser = containerUser;
        this.containerName = containerName;
        return this;
    }

    public CmdExecute setContainerOptions(String containerName) {
        this.containerName = containerName;
        return this;
    }

    public CmdExecute setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }

    public CmdExecute setEnvironment(Map<String, String> environment) {
        this.environment = environment;
        return this;
    }

    /**
     * Returns the stored fields without removeAutoMarginChars, so values can differ from getStdOut
     * and getStdErr. A successful execCmd leaves stderr at its previous value, which is null on a
     * fresh instance.
     */
    public Map<String, String> getStdOutErr() {
        Map<String, String> std = new HashMap<>();
        std.put("stdout", stdOut);
        std.put("stderr", stdErr);
        std.put("rc", String.valueOf(returnCode));

        return std;
    }

    public TShell getShell() {
        return this.shell;
    }

    public Process getProcess() {
        return this.process;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getStdOut() {
        return Utils.removeAutoMarginChars(stdOut);
    }

    public String getStdErr() {
        return Utils.removeAutoMarginChars(stdErr);
    }

    public CmdExecute exec() {
        shell = new TShell()
                .setLogin(bLogin)
                .setCommand(command);

        shell.setTimeout(timeout);  /* Default is 30 seconds. */
        shell.setTimeUnit(timeUnit);
        shell.exec();
        returnCode = shell.getExitCode();
        stdOut = shell.getStdOut();
        stdErr = shell.getStdErr();
        return this;
    }

    /**
     * Sets simple mode and keeps only the Process; returnCode, stdOut and stdErr keep earlier
     * values, so the caller reads results through getProcess.
     */
    public CmdExecute execSimple() {
        shell = new TShell()
                .setLogin(bLogin)
                .setCommand(command);

        shell.setSimple(true);
        shell.setTimeout(timeout);
        shell.setTimeUnit(timeUnit);
        shell.exec();
        process = shell.getProcess();
        return this;
    }

    @SuppressWarnings("checkstyle:EmptyLineSeparator")
    public CmdExecute execCmd() {
        // TShell receives a one-element list holding the whole command line.
        List<String> cmd = new ArrayList<>();
        // A blank command always throws, whatever the container; a blank container name runs the
        // command directly.
        if (StringUtils.isNotBlank(containerName) &&
                StringUtils.isNotBlank(command)) {

            // With container "c1", the default user and command "ls -l", this builds docker exec
            // -t, the user option, the user, "c1", then /bin/bash -lc "ls -l".
            String fullCommand = ("docker exec -t")
                    + " "
                    + String.valueOf(Constants.DOCKER_USER_OPT)
                    + " "
                    + containerUser
                    + " "
                    + containerName
                    + " "
                    + "/bin/bash"
                    + " "
                    + "-lc"
                    + " "
                    + "\""
                    + command
                    + "\"";

            processCommand(cmd, fullCommand);
        } else if (StringUtils.isNotBlank(command) &&
                StringUtils.isBlank(containerName)) {

            processCommand(cmd, command);
        } else {
            throw new IllegalArgumentException("Container name and command are required.");
        }

        return this;
    } /* End of execCmd. */

    private void processCommand(List<String> cmd, String fullCommand) {
        cmd.add(fullCommand);

        shell = new TShell();
        // A blank directory or an empty environment leaves TShell's own settings untouched.
        if (StringUtils.isNotBlank(workingDirectory)) {
            shell.setWorkingDirectory(workingDirectory);
        }
        if (MapUtils.isNotEmpty(environment)) {
            shell.setEnvironment(environment);
        }

        shell.setLogin(bLogin)
                .setCommand(cmd)
                .setTimeout(timeout)
                .setTimeUnit(timeUnit)
                .exec();
        returnCode = shell.getExitCode();
        stdOut = shell.getStdOut();
        // stdErr is not touched on success, so it keeps any value from an earlier failed run.
        if (returnCode == 0) {
            //Removing redundant spaces and adding single space.
            if (bStdoutAsIs) {
                stdOut = shell.getStdOut();
            } else {
                // Collapses each whitespace run, newlines included, to one space: "  a\n  b  "
                // becomes "a b".
                stdOut = shell.getStdOut().trim().replaceAll("\\s+", " ");
            }
        } else {
            // Reads getError rather than getStdErr and turns null into an empty string before
            // collapsing, while stdOut stays uncollapsed on failure.
            stdErr = StringUtils.defaultString(shell.getError()).trim().replaceAll("\\s+", " ");

            Logger.error("Command: [" + fullCommand + "]");
            Logger.error("Command failed stdout: " + this.stdOut);
            Logger.error("Command failed stderr: " + this.stdErr);
            Logger.error("Command failed exit code: " + this.returnCode);
        }
    }

    /**
     * A non-blank value of the environment variable wins; otherwise the built-in default name is
     * returned. Both names are kept as char arrays and turned into strings here.
     */
    public static String getVfyContainerName() {
        char[] VFY_CONTAINER_NAME = {'v', 'f', 'y', 'p', 'e', 'e', 'r'};
        char[] VFY_ENV_CONTAINER_NAME = {'V', 'F', 'Y', '_', 'C', 'O', 'N', 'T', 'A', 'I', 'N', 'E', 'R', '_', 'N', 'A', 'M', 'E'};
        String vfyContainerName = System.getenv(String.valueOf(VFY_ENV_CONTAINER_NAME));
        if (StringUtils.isNotBlank(vfyContainerName)) {
            return vfyContainerName;
        }
        return String.valueOf(VFY_CONTAINER_NAME);
    }

}

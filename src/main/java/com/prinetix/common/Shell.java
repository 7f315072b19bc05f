/*
 * Runs external commands in two ways: Process hands the command, environment and timeout to a
 * TShell and blocks until it reports an exit code, while asyncProcess starts the command with a
 * ProcessBuilder and leaves readers on its output for the caller to drain. The setters return this
 * so they can be chained, and they only affect commands issued after them. After a blocking run,
 * getReturnCode, getStdout and getStderr describe that run; after an async run, the readers and
 * killProcess refer to the last started process.
 */
package com.prinetix.common;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

public final class Shell {

	// holds state of context being executed
	private Process process;

	private int timeout = 60;
	private final TShell shell;

	private int returnCode = 0;
	private Map<String, String> environment;
	/**
	 * With these defaults a successful run logs nothing and a failed run is logged in full, as
	 * issueCommand shows.
	 */
	private boolean suppressStdoutLogging = true;
	private boolean suppressStderrLogging = false;

	private InputStreamReader stdoutInputStreamReader;

	private InputStreamReader stderrInputStreamReader;

	public Shell() {
		shell = new TShell();
	}

	public Shell setTimeout(final int timeout) {
		this.timeout = timeout;
		return this;
	}

	public Shell setSuppressStderrLog(final boolean suppressStderrLogging) {
		this.suppressStderrLogging = suppressStderrLogging;
		return this;
	}

	public Shell setSuppressStdoutLog(final boolean suppressStdoutLogging) {
		this.suppressStdoutLogging = suppressStdoutLogging;
		return this;
	}

	public Shell setEnvironment(final Map<String, String> environment) {
		this.environment = environment;
		return this;
	}

	public InputStreamReader getStdoutInputStreamReader() {
		return stdoutInputStreamReader;
	}

	public InputStreamReader getStderrInputStreamReader() {
		return stderrInputStreamReader;
	}

	/**
	 * Null or empty captured output gives the empty string; otherwise the text is trimmed before
	 * Utils.removeAutoMarginChars is applied.
	 */
	public String getStderr() {
		final String stderr = shell.getStdErr();
		if (!StringUtils.isEmpty(stderr)) {
			return Utils.removeAutoMarginChars(stderr.trim());
		}
		return "";
	}

	public String getStdout() {
		final String stdout = shell.getStdOut();
		if (!StringUtils.isEmpty(stdout)) {
			return Utils.removeAutoMarginChars(stdout.trim());
		}
		return "";
	}

	public TShell getProcess() {
		return shell;
	}

	public boolean isFinished() {
		return shell.getIsFinished();

	}

	public int getReturnCode() {
		return returnCode;
	}

	public Shell asyncProcess(final List<String> command) {
		asyncIssueCommand(command);
		return this;
	}

	public Shell Process(final List<String> command) {
		issueCommand(shell, command);
		return this;
	}

	private static	void isExistCommandProcessor(final String commandProcessor) {
		if (!Files.exists(Paths.get(commandProcessor))) {
			Logger.error("CommandProcessor " + commandProcessor + " does not exist.");
		}
	}

	private void asyncIssueCommand(final List<String> commandProcessorCmd) {

		try {

			final ProcessBuilder processBuilder = new ProcessBuilder();
			if (MapUtils.isNotEmpty(environment)) {
				processBuilder.environment().putAll(environment);
			}
			// Stderr is merged into stdout, so the child's whole output arrives through
			// stdoutInputStreamReader.
			processBuilder.redirectErrorStream(true);

			processBuilder.command(commandProcessorCmd);
			process = processBuilder.start();
			stdoutInputStreamReader = new InputStreamReader(process.getInputStream());
			stderrInputStreamReader = new InputStreamReader(process.getErrorStream());

		} catch (final IOException e) {
			// When start fails the exception is only logged, and process and both readers keep
			// their previous values, which may be null.
			ExceptionCause.log(e);
		}
	}

	public void killProcess() {
		if ((process != null) && process.isAlive()) {
			process.destroy();
		}
	}

	/**
	 * The exit code chooses the logging: for example exit 2 logs the command, both outputs and the
	 * code unless stderr logging is suppressed, while exit 0 logs stdout only once stdout logging
	 * has been enabled.
	 */
	private void issueCommand(final TShell shell, final List<String> commandProcessorCmd) {

		shell.setCommand(commandProcessorCmd);
		if (MapUtils.isNotEmpty(environment)) {
			shell.setEnvironment(environment);
		}

		shell.setTimeout(timeout);
		shell.exec();
		returnCode = shell.getExitCode();
		if (returnCode != 0) {

			if (!suppressStderrLogging) {
				Logger.info("Command {}", commandProcessorCmd.toString());
				Logger.info("Stdout {}", shell.getStdOut());
				Logger.info("Stderr {}", shell.getStdErr());
				Logger.info("Command failed {}", returnCode);
			}
		} else {
			if (!suppressStdoutLogging) {
				Logger.info("Stdout {}", shell.getStdOut());
				Logger.info("Command succeeded {}", returnCode);
			}

		}
	}
	
}

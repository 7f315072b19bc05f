/*
 * Runs one command line through the platform shell, bash on Unix and cmd.exe on Windows, and waits
 * up to a configurable timeout for it. The shared instance from getInstance carries command,
 * directory, timeout and results between calls, so the setters must precede exec, and getExitCode
 * and getError report the last run. appendShell either builds the argument list or records an
 * error and returns an empty list, which both exec paths treat as a signal to do nothing.
 * INHERITIO lets the child write to this process's console; STDOUT prints each line on background
 * tasks.
 */
package com.prinetix.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class ShellProcess {

	public enum ShellProcessType {
		STDOUT,
		INHERITIO
	}

	/**
	 * Hold the Boolean results of the STDOUT reader tasks: true when a stream was read to its end,
	 * false after an IOException.
	 */
	private Object stdoutFuture;
	private Object stderrFuture;
	private String error;
	private Process process;
	private int exitCode = 0;
	private long timeout = 3600;
	private boolean login = false; 
	private String directory = Constants.CWD;
	private ProcessBuilder processBuilder;
	private TimeUnit timeUnit = TimeUnit.SECONDS;
	private final List<String> commandList = new ArrayList<>();


	// lazy singleton
	public static ShellProcess getInstance() {
		return Singleton.instance;
	}

	/**
	 * Holder class: instance is built the first time getInstance reads it, and the throwing
	 * constructor keeps anything else from creating a holder.
	 */
	private static final class Singleton {

		@SuppressWarnings("squid:S1118")
		private Singleton() {
			  throw new IllegalStateException(getClass().getName());
        }
		
		private static final ShellProcess instance = new ShellProcess();
	}

	public ShellProcess setLogin(final boolean login) {
		this.login = login;
		return this;
	}
	
	public ShellProcess setTimeUnit(final TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
		return this;
	}

	public ShellProcess setTimeout(final long timeout) {
		this.timeout = timeout;
		return this;
	}

	public ShellProcess setDirectory(final String directory) {
		this.directory = directory;
		return this;
	}

	/**
	 * The parts are joined with single spaces because the shell receives the whole command as the
	 * one argument after -c or /c; for example [ls, -l, /tmp] becomes "ls -l /tmp". Arguments
	 * containing spaces are not quoted.
	 */
	public ShellProcess setCommand(final List<String> commandList) {
		this.commandList.clear();
		this.commandList.add(String.join(" ", commandList));
		return this;
	}

	public ShellProcess setCommand(final String spaceDelimitedCommand) {
		this.commandList.clear();
		this.commandList.add(spaceDelimitedCommand);
		return this;
	}

	/**
	 * Reading resets the stored code to 0, so a second call without another exec returns 0.
	 */
	public int getExitCode() {
		final int returnCode = exitCode;
		exitCode = 0;
		return returnCode;
	}

	public String getError() {
		final String errorString = error;
		error = "";
		return errorString;
	}

	public Process getProcess() {
		return process;
	}

	public Object getFutureStdOut() {
		return stdoutFuture;
	}

	public Object getFutureStdErr() {
		return stderrFuture;
	}

	public ProcessBuilder getProcessBuilder() {
		return processBuilder;
	}
	
	/**
	 * On Unix the result is [/bin/bash, -c or -lc, command]; for example with login set and
	 * command "make all" it is [/bin/bash, -lc, make all]. A missing shell or unsupported system
	 * stores a code and message through setError and yields an empty list.
	 */
	private List<String> appendShell(final List<String> listCommand) {

		final List<String> prependShell = new ArrayList<>();
		
		// prepare command string for appropriate command processor
		if (SystemUtils.IS_OS_UNIX) {

			final String BASH_SHELL = "/bin/bash";
			final Path path = Paths.get(BASH_SHELL);
			if (!Files.exists(path)) {
				exitCode = 369600;
				error = "Bash shell is missing and required: " + BASH_SHELL;
				return setError(error, exitCode);
			}
			prependShell.add(BASH_SHELL);
			if (!login) {
				prependShell.add("-c");
			} else {
				prependShell.add("-lc");
			}
			
		} else if (SystemUtils.IS_OS_WINDOWS) {

			final String windowsSystemDrive = System.getenv("SystemDrive");
			final String windowsCmdProcessor = windowsSystemDrive + "\\Windows\\System32\\cmd.exe";
			if (!Files.exists(Paths.get(windowsCmdProcessor))) {
				exitCode = 369601;
				error = "Command process is missing and required:  " + windowsCmdProcessor;
				return setError(error, exitCode);
			}
			prependShell.add(windowsCmdProcessor);
			prependShell.add("/c");

		} else {
			final String arch = System.getProperty("os.arch");
			final String name = System.getProperty("os.name");
			final String version = System.getProperty("os.version");
			exitCode = 36902;
			final String error = "Unsupported operating system for process execution " + name + ":" + arch + ":"
					+ version;
			return setError(error, exitCode);
		}

		prependShell.addAll(listCommand);
		return prependShell;
	}
	
	public ShellProcess exec() {
		return execWithInheritIO(appendShell(this.commandList));
	}
	

	public ShellProcess exec(final ShellProcessType shellProcessType) {
		if (shellProcessType == ShellProcessType.INHERITIO) {
			return execWithInheritIO(appendShell(this.commandList));
		}
		if (shellProcessType == ShellProcessType.STDOUT) {
			return execWithStdout(appendShell(this.commandList));
		}
		// A null type runs nothing and leaves the previous results in place.
		return this;
	}

	private ShellProcess execWithStdout(final List<String> prependShell) {
		if (prependShell.isEmpty()) {
			return this;
		}

		processBuilder = new ProcessBuilder().command(prependShell);
		processBuilder.directory(new File(directory));

		try {

			process = processBuilder.start();
			// Both streams are drained on separate tasks while waitFor blocks, so a child with a
			// lot of output cannot stall on a full pipe; stderr lines are also printed to
			// System.out.
			final CompletableFuture<Boolean> stdOutRes = redirectIO(process.getInputStream(), System.out::println);
			final CompletableFuture<Boolean> stdErrRes = redirectIO(process.getErrorStream(), System.out::println);
			// On timeout the child is destroyed and awaited again, so exitValue below does not
			// throw and reports the killed process's code.
			if (!process.waitFor(timeout, timeUnit)) {
				process.destroyForcibly().waitFor();
			}
			stdoutFuture = stdOutRes.get();
			stderrFuture = stdErrRes.get();
			exitCode = process.exitValue();

		} catch (final Exception e) {
			exitCode = 36903;
			error = ExceptionUtils.getMessage(e);
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}

		return this;
	}

	private ShellProcess execWithInheritIO(final List<String> prependShell) {
		if (prependShell.isEmpty()) {
			return this;
		}

		try {

			processBuilder = new ProcessBuilder().command(prependShell).inheritIO();
            processBuilder.directory(new File(directory));

			process = processBuilder.start();
			if (!process.waitFor(timeout, timeUnit)) {
				process.destroyForcibly().waitFor();
			}
			exitCode = process.exitValue();

		} catch (final Exception e) {
			exitCode = 36904;
			error = ExceptionUtils.getMessage(e);
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
		return this;
	}

	private CompletableFuture<Boolean> redirectIO(final InputStream inputStream,
			final Consumer<String> logLineConsumer) {
		return CompletableFuture.supplyAsync(() -> {
			try (final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);) {

				String line;
				while ((line = bufferedReader.readLine()) != null) {
					logLineConsumer.accept(line);
				}
				return true;

			} catch (final IOException e) {
				exitCode = 36905;
				error = ExceptionUtils.getMessage(e);
			}
			return false;
		});
	}

	/**
	 * A fresh empty list lets appendShell report failure with the same return type as success.
	 */
	private List<String> setError(final String error, final int exitCode) {
		this.error = error;
		this.exitCode = exitCode;
		return new ArrayList<>();
	}

}

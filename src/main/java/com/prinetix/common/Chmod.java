package com.prinetix.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;
import org.tinylog.Logger;

/**
 * <b>This class has the following functions.</b>
 *
 * <ol>
 * <li>all() : change the file permission as rwx
 * <li>setPerm() : set file permission
 * <li>getPerm() : get file permission
 * </ol>
 *
 */
public final class Chmod {

	private Chmod() {
		throw new IllegalStateException(this.getClass().getName());
	}

	/**
	 * Failures are only logged, never thrown. On a system that is neither Unix nor Windows, no
	 * command is run.
	 */
	public static void all(String filepath) {
		// Paths.get throws InvalidPathException for a malformed path before the existence check
		// runs.
		Path path = Paths.get(filepath);
		String[] command = null;

		if (Files.exists(path)) {
			// Set OS-dependent command, the path is handed on as an argument
			if (SystemUtils.IS_OS_UNIX) {
				command = new String[] {"chmod 777 \"$0\"", filepath};
			} else if (SystemUtils.IS_OS_WINDOWS) {
				command = new String[] {"icacls", filepath, "/q", "/grant", "everyone:f"};
			}

			// Change directory permission
			if (command != null) {
				int exitCode = new TShell().setCommandVargs(command).exec().getExitCode();
				if (exitCode != 0) {
					Logger.info(Utils.logFormatter("41", "Chmod:all()", "Failed with exitCode " + exitCode));
				}
			}

		} else {
			Logger.info(Utils.logFormatter("41", "Chmod:all()", "Path not found " + filepath));
		}
	}

	/**
	 * Returns an empty string when the path is missing, the system is not Unix, or stat fails.
	 * Otherwise returns the octal mode printed by stat, e.g. "755".
	 */
	public static String getPerm(String filepath) {
		String perm = "";
		Path path = Paths.get(filepath);

		if (Files.exists(path)) {
			// Only supported on Unix
			if (SystemUtils.IS_OS_UNIX) {
				TShell obj = new TShell().setCommandVargs("stat -c '%a' \"$0\"", filepath).exec();
				int exitCode = obj.getExitCode();
				if (exitCode == 0) {
					perm = obj.getStdOut().trim(); // Remove whitespace chars
				} else {
					Logger.info(Utils.logFormatter("41", "Chmod:getPerm()", "Failed with exitCode " + exitCode));
				}
			}

		} else {
			Logger.info(Utils.logFormatter("41", "Chmod:getPerm()", "Path not found " + filepath));
		}
		return perm;
	}

	// Set file permission. It can add or replace perm depending on the permission string
	public static void setPerm(String filepath, String perm) {
		Path path = Paths.get(filepath);

		if (Files.exists(path)) {
			// Only supported on Unix
			if (SystemUtils.IS_OS_UNIX) {
				int exitCode = new TShell().setCommandVargs("chmod \"$0\" \"$1\"", perm, filepath).exec().getExitCode();
				if (exitCode != 0) {
					Logger.info(Utils.logFormatter("41", "Chmod:setPerm()", "Failed with exitCode " + exitCode));
				}
			}

		} else {
			Logger.info(Utils.logFormatter("41", "Chmod:setPerm()", "Path not found " + filepath));
		}
	}

}

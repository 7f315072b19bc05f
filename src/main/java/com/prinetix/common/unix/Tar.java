/*
 * Builds tar command lines that extract, append or delete archive members and runs them through
 * Exec.cmdLine, returning its ExecResult. Every public overload ends in getTarCommand, which
 * checks inputs and prefixes tar with a directory read from an environment variable, then
 * executeTarCommand trims and runs the string. Appends outside Windows record numeric owner and
 * group 0 unless an owner and group are passed, which is only supported on Unix.
 */
package com.prinetix.common.unix;

import com.prinetix.common.Env;
import com.prinetix.common.Exec;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public final class Tar {

  /**
   * Numeric ids 0 keep the builder's account names and ids out of archive entries.
   */
  private static final String DEFAULT_OWNER_GROUP = "--numeric-owner --owner 0 --group 0";
  private static final String SPACE = " ";


  private Tar() {
    throw new IllegalStateException(getClass().getName());
  }

  public static Exec.ExecResult extractFile(String tarFilename, String filename) {
    return extractFile(tarFilename, null, filename);
  }

  public static Exec.ExecResult extractFile(String tarFilename, String directory, String filename) {
    return executeTarCommand(getTarCommand(tarFilename, "-xf", directory, filename));
  }

  public static Exec.ExecResult addFile(String tarFilename, String filename) {
    return addFile(tarFilename, null, filename);
  }

  public static Exec.ExecResult addFile(String tarFilename, String directory, String filename) {
    return executeTarCommand(getTarCommand(tarFilename,
        SystemUtils.IS_OS_WINDOWS ? "-rf": DEFAULT_OWNER_GROUP + " -rf", directory, filename));
  }

  public static Exec.ExecResult addFile(String tarFilename, String filename, String owner, String group) {
    return addFile(tarFilename, null, filename, owner, group);
  }

  public static Exec.ExecResult addFile(String tarFilename, String directory, String filename, String owner, String group) {

    if (SystemUtils.IS_OS_UNIX) {
      return executeTarCommand(getTarCommand(tarFilename, "--owner " + owner + " --group " + group + " -rf",
          directory, filename));
    }

    // Off Unix no tar runs; the caller gets a result with return code 1 and this message.
    return error("No support for owner and group");
  }

  public static Exec.ExecResult updateFile(String tarFilename, String directory, String filename, boolean force) {
    // Forced updates delete the old entry first so the add replaces it rather than duplicating it;
    // the delete result is ignored, so a missing entry does not block the add.
    if (force) {
      deleteFile(tarFilename, directory, filename);
    }

    return addFile(tarFilename, directory, filename);
  }

  public static Exec.ExecResult updateFile(String tarFilename, String filename, boolean force) {
    return updateFile(tarFilename, null, filename, force);
  }

  public static Exec.ExecResult updateFile(String tarFilename, String filename) {
    return updateFile(tarFilename, filename, false);
  }

  public static Exec.ExecResult deleteFile(String tarFilename, String filename) {
    return deleteFile(tarFilename, null, filename);
  }

  public static Exec.ExecResult deleteFile(String tarFilename, String directory, String filename) {
    return executeTarCommand(getTarCommand(tarFilename, "--delete -f", directory, filename));
  }

  private static Exec.ExecResult executeTarCommand(String command) {
    return Exec.cmdLine(command.trim());
  }

  private static String getTarCommand(String tarFilename, String options, String directory, String filename) {

    if (StringUtils.isBlank(tarFilename)) {
      throw new IllegalArgumentException("tarFilename cannot be null or empty");
    }
    if (StringUtils.isBlank(options)) {
      throw new IllegalArgumentException("options cannot be null or empty");
    }
    if (StringUtils.isBlank(filename)) {
      throw new IllegalArgumentException("filename cannot be null or empty");
    }

    // For example, archive a.tar, options -xf, directory out, member f.txt and an empty prefix
    // give tar -xf a.tar -C out f.txt.
    String command = getTarPath() + "tar" + SPACE + options + SPACE + tarFilename;

    if (StringUtils.isNotBlank(directory)) {
      // -C switches into the directory before the member is named, so extraction lands there and
      // added members are read relative to it.
      command = command + " -C " + directory + SPACE + filename;
    } else {
      command = command + SPACE + filename;
    }

    return command;
  }

  private static void checkDirFile(String... dirFiles) throws FileNotFoundException {

    for (String dirFile : dirFiles) {

      final Path dirFilePath = Paths.get(dirFile);

      if (!Files.exists(dirFilePath)) {
        throw new FileNotFoundException(dirFile + " not found.");
      }
    }
  }

  private static Exec.ExecResult error(String errorMessage) {

    Exec.ExecResult execResult = new Exec.ExecResult();
    execResult.setReturnCode(1);
    execResult.setExeceptionMessage(errorMessage);

    return execResult;
  }


  private static String getTarPath() {

    char[] ENV_TAR_PATH = new char[] {'V', 'F', 'Y', '_', 'T', 'A', 'R', '_', 'P', 'A', 'T', 'H'};

    // The value is prepended as is, so it must end with a separator: /usr/local/bin/ gives
    // /usr/local/bin/tar.
    return Env.getEnvString(ENV_TAR_PATH, "");
  }

}

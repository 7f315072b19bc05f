/*
 * Runs privileged file and container operations as shell command strings, mostly prefixed with the
 * sudo binary path, through TShell or CmdExecute. Calls routed through cmd first check
 * non-interactive sudo access, which only warns, then run the command, log its output and return
 * the exit code. Other methods run their own shell and return a boolean or exit code, or just log.
 * Arguments are concatenated as given, so callers supply any shell quoting.
 */
package com.prinetix.common.unix;

import com.prinetix.common.CmdExecute;
import com.prinetix.common.TShell;
import com.prinetix.common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

public final class Sudo {

  private static final String SUDO = "/usr/bin/sudo";

  private Sudo() {
    throw new IllegalStateException(getClass().getName());
  }

  /**
   * Missing access only warns; the caller still runs its command and sees any failure in the exit
   * code.
   */
  public static void sudo() {

    if (!sudoAccess()) {
      Logger.warn(Utils.logFormatter("41", "Sudo access", "is not available"));
    }
  }

  /**
   * Each list entry goes to TShell as given, and every call costs an extra shell run for the
   * access check.
   */
  public static int cmd(final List<String> cmd) {

    sudo();

    final TShell shell =
        new TShell()
            .setCommand(cmd)
            .exec();

    final int returnCode = shell.getExitCode();

    log(returnCode, shell);

    return returnCode;
  }

  public static boolean isDockerRunning() {

    final List<String> cmd = new ArrayList<>();
    // Passed without the sudo prefix; exit 0 from one stats sample counts as docker running.
    cmd.add("docker stats --no-stream");
    return cmd(cmd) == 0;
  }

  /**
   * Skips cmd, so there is no access check or logging here.
   */
  public static int syncFileSystem() {

    List<String> cmd = new ArrayList<>();
    cmd.add(SUDO + " sync");

    TShell shell =
        new TShell()
            .setCommand(cmd)
            .exec();

    return shell.getExitCode();
  }

  public static boolean isContainerRunning(String containername) {

    List<String> cmd = new ArrayList<>();
    cmd.add("docker container inspect -f '{{.State.Running}}' " + containername);

    TShell shell =
        new TShell()
            .setCommand(cmd)
            .exec();

    String stdout = Objects.requireNonNull(shell.getStdOut()).trim();
    // The exit code is not checked; any stdout containing true counts as running.
    return stdout.contains("true");
  }

  public static void copyFile(String source, String target) {

    List<String> cmd = new ArrayList<>();

    // -v makes cp list each copy in stdout, which shows only in debug logs since the exit code is
    // dropped.
    String sbCmd = SUDO + " /bin/cp -v " + source + " " + target;
    cmd.add(sbCmd);
    cmd(cmd);
  }

  public static void recursiveChown(String directory, String userAndGroup) {

    final String title = "Recursive chown";

    if (StringUtils.isNotBlank(directory) && StringUtils.isNotBlank(userAndGroup)) {

      // Plain sudo is resolved through PATH here; a failure logs the trimmed stderr at info level.
      String command = "sudo chown -R " + userAndGroup + " " + directory;

      CmdExecute cmdExecute =
          new CmdExecute().setCommand(command).execCmd();

      String stdErr = cmdExecute.getStdErr();

      int returnCode = cmdExecute.getReturnCode();

      if (returnCode == 0) {
        Logger.debug(Utils.logFormatter("41", title, "Success"));
      } else {
        Logger.info(Utils.logFormatter("41", title, stdErr.trim()));
      }

    } else {
      Logger.error("recursive chown directory and/or userGroup not set.");
    }
  }

  public static void recursiveChmod(String directory, String permissions) {

    final String title = "Recursive chmod";

    if (StringUtils.isNotBlank(directory) && StringUtils.isNotBlank(permissions)) {

      // Same flow as recursiveChown, with the permission string passed straight to chmod -R.
      final String command = "sudo chmod -R " + permissions + " " + directory;

      final CmdExecute cmdExecute =
          new CmdExecute().setCommand(command).execCmd();

      final String stdErr = cmdExecute.getStdErr();

      final int returnCode = cmdExecute.getReturnCode();

      if (returnCode == 0) {
        Logger.debug(Utils.logFormatter("41", title, "Success"));
      } else {
        Logger.info(Utils.logFormatter("41", title, stdErr.trim()));
      }

    } else {
      Logger.error("recursive chmod directory and/or permission not set.");
    }
  }

  public static boolean removeDir(String directory) {

    // -f makes an absent directory exit 0, so true means the path is gone, whether or not it
    // existed.
    final String command = SUDO + " /bin/rm -rf " + directory;

    final CmdExecute cmdExecute =
        new CmdExecute().setCommand(command).execCmd();

    final int exitCode = cmdExecute.getReturnCode();

    return exitCode == 0;
  }

  public static void removeFile(String target) {

    List<String> cmd = new ArrayList<>();

    // -f keeps a missing target from failing.
    String sbCmd = SUDO + " /bin/rm -f " + target;
    cmd.add(sbCmd);
    cmd(cmd);
  }

  public static void chownFile(String target, String userGroup, boolean bRecursive) {

    List<String> cmd = new ArrayList<>();
    String sbCmd;

    if (!bRecursive) {
      sbCmd = SUDO + " /bin/chown " + userGroup + " " + target;
    } else {
      sbCmd = SUDO + " /bin/chown -R " + userGroup + " " + target;
    }

    cmd.add(sbCmd);
    cmd(cmd);
  }

  public static void chmodFile(String target, String permissions, boolean bRecursive) {

    List<String> cmd = new ArrayList<>();
    String sbCmd;

    if (!bRecursive) {
      sbCmd = SUDO + " /bin/chmod " + permissions + " " + target;
    } else {
      sbCmd = SUDO + " /bin/chmod -R " + permissions + " " + target;
    }

    cmd.add(sbCmd);
    cmd(cmd);
  }

  public static void chownSymLink(String symLinkFile, String user, String group, boolean bRecursive) {

    List<String> cmd = new ArrayList<>();
    String sbCmd;

    if (!bRecursive) {
      // -h changes the link itself, not its target; user www and group web become www:web.
      sbCmd = SUDO + " /bin/chown -h " + user + ":" + group + " " + symLinkFile;
    } else {
      sbCmd = SUDO + " /bin/chown -Rh " + user + ":" + group + " " + symLinkFile;
    }

    cmd.add(sbCmd);
    cmd(cmd);
  }

  public static boolean sudoAccess() {

    List<String> cmd = new ArrayList<>();
    // -n makes sudo fail rather than prompt and -v validates cached credentials, so exit 0 means
    // no password is needed right now.
    cmd.add(SUDO + " -nv");

    TShell shell =
        new TShell()
            .setCommand(cmd)
            .exec();

    int returnCode = shell.getExitCode();

    return returnCode == 0;
  }

  private static void log(int returnCode, TShell shell) {

    // Stdout is logged under Success on every call; a non-zero code logs stdout and stderr again
    // under Fail.
    Logger.debug(Utils.logFormatter("41", "Success", shell.getStdOut()));

    if (returnCode != 0) {
      Logger.debug(Utils.logFormatter("41", "Fail", shell.getStdOut()));
      Logger.debug(Utils.logFormatter("41", "Fail", shell.getStdErr()));
    }
  }
}

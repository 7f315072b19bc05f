package com.prinetix.common.unix;

import com.prinetix.common.TShell;
import com.prinetix.common.Utils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.tinylog.Logger;

/**
 * One shared instance for the whole process. Signal, timeout and options set by one caller carry
 * into the next call unless they are set again.
 */
public final class PKill {

  private TShell shell;
  private int signal;
  private int timeout;
  private int exitCode;
  private String commandOptions;
  private String joinedProcessIds;

  private static final char[] FORCE_OPT = new char[] {'/', 'F'};
  private static final char[] PID_OPT = new char[] {'/', 'p', 'i', 'd'};
  private static final char[] KILL_CMD = new char[] {'k', 'i', 'l', 'l'};
  private static final char[] TASKKILL_CMD = new char[] {'t', 'a', 's', 'k', 'k', 'i', 'l', 'l'};


  public static PKill getInstance() {
    return Singleton.instance;
  }

  private PKill() {
  }

  /**
   * Holder class: the instance is created on the first getInstance call, and class initialisation
   * makes that creation happen once.
   */
  private static class Singleton {
    private Singleton() {
      throw new IllegalStateException(getClass().getName());
    }

    private static final PKill instance = new PKill();
  }


  //##############################################################################
  //      
  //    Description       Executes the kill command with the arguments 
  //                      given to it.  It acts much like the UNIX pkill but 
  //                      maybe customized more. 
  //                
  //##############################################################################
  public PKill exec() {

    // reset clears only the last result; signal, timeout and options keep their earlier values.
    reset();

    // Signal 0 means unset and becomes 15 (SIGTERM). It then stays 15 for later calls on the
    // shared instance.
    if (signal == 0) {
      signal = 15;
    }

    // Matching PIDs are looked up from commandOptions first. No match leaves exitCode at 3 and
    // runs nothing.
    final String[] processIds = Utils.getProcessIDs(commandOptions).toArray(new String[0]);

    if (ArrayUtils.isNotEmpty(processIds)) {

      String command;

      if (SystemUtils.IS_OS_UNIX) {

        joinedProcessIds = StringUtils.join(processIds, " ").trim();

        command = String.valueOf(KILL_CMD) + " " + "-" + signal + " " + joinedProcessIds;

      } else if (SystemUtils.IS_OS_WINDOWS) {

        // Windows terminates by command-line pattern through wmic, not by the PIDs found above.
        command = "wmic process where \"commandline like '%" + commandOptions + "%'\" Call Terminate";

      } else {

        // Exit codes set here: 3 means no matching process, 4 means an unsupported OS; otherwise
        // exitCode is the kill command's own exit code.
        exitCode = 4;
        return this;
      }

      shell = new TShell()
          .setTimeout(timeout)
          .setCommand(command)
          .exec();

      exitCode = shell.getExitCode();

    } else {
      exitCode = 3;
    }

    return this;
  }  //end of exec()

  private void reset() {
    shell = null;
    exitCode = 0;
    joinedProcessIds = "";
  }

  //##############################################################################
  //
  //      Description       Sets the timeout for the kill command.  Defaults to 0.
  //
  //##############################################################################
  public PKill setTimeout(int timeout) {
    this.timeout = timeout;
    return this;
  }

  //##############################################################################
  //      
  //    Description       Sets the signal to kill processes with. Defaults to 15
  //                      in killByProcessIDs if it was not set. 
  //                
  //##############################################################################
  public PKill setSignal(int signal) {
    this.signal = signal;
    return this;
  }  //end of setSignal()


  //##############################################################################
  //      
  //    Description       Sets the options used to find which process is
  //                      to be killed. 
  //                
  //##############################################################################
  public PKill setCommandOptions(String commandOptions) {
    this.commandOptions = commandOptions;
    return this;
  }  //end of setCommandOptions()


  public int getExitCode() {
    return exitCode;
  }

  public String getStdout() {
    return shell == null ? "" : shell.getStdOut();
  }

  public String getStderr() {
    return shell == null ? "" : shell.getStdErr();
  }

  /**
   * On Windows the IDs are taken from the wmic output between double quotes. On Unix they are the
   * PIDs passed to kill, separated by spaces.
   */
  public String getKilledProcessIDs() {

    if (SystemUtils.IS_OS_WINDOWS) {
      return Utils.stuffBetweenDoubleQuotes(getStdout());
    } else if (SystemUtils.IS_OS_UNIX) {
      return joinedProcessIds;
    }

    return "";
  }

  //##############################################################################
  //      
  //    Description       Kills the process only given the Process ids of a 
  //                      particular process. This method is needed because there
  //                      can be several processes executing with the same name
  //                      and this option allows the user to select even just
  //                      one by ID. 
  //                
  //##############################################################################
  public int killByProcessIDs(int[] pids) {

    // Example: pids {12, 34} with no signal set gives "kill -15 12 34" on Unix and "taskkill /pid
    // 12 /pid 34 /F" on Windows. The timeout setting is not applied here, and an unsupported
    // platform returns 1 without running anything.
    String command;

    StringBuilder sb = new StringBuilder();

    if (signal == 0) {
      signal = 15;
    }

    if (SystemUtils.IS_OS_UNIX) {

      for (int pid : pids) {
        sb.append(pid).append(" ");
      }

      command = String.valueOf(KILL_CMD) + " " + "-" + signal + " " + sb.toString().trim();

    } else if (SystemUtils.IS_OS_WINDOWS) {

      for (int pid : pids) {
        sb.append(PID_OPT).append(" ").append(pid).append(" ");
      }

      command = String.valueOf(TASKKILL_CMD) + " " + sb.toString().trim() + " " + String.valueOf(FORCE_OPT);

    } else {

      Logger.error("Kill by process id is not supported on this platform.");
      return 1;
    }

    shell = new TShell()
        .setCommand(command)
        .exec();

    exitCode = shell.getExitCode();

    return exitCode;
  }  //end of killByProcessIDs()

}

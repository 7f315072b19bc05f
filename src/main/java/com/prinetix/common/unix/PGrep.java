package com.prinetix.common.unix;

import com.prinetix.common.TShell;
import com.prinetix.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

/**
 * Finds processes by matching a pattern against "ps ax" output. Keeps the raw output and exit code
 * of the last execute call.
 */
public final class PGrep {

  private String stdout;
  private String stderr;
  private int exitCode = 0;
  private String commandString;


  private static final String GREP = "grep";
  private static final String PS_AX = "ps ax";
  private static final String AWK_GET_PID = "awk '{ print $1; }'";
  private static final String FILTER_OUT_GREP = GREP + " -v " + GREP;


  //##############################################################################
  //      
  //    Description       Good for finding if a process is running or not very 
  //                      easily. This links the PS command with the GREP 
  //                      command using the STDIN piping. It is the equivalent
  //                      of the UNIX pgrep function.
  //                
  //##############################################################################
  public PGrep execute() {

    // setCommandArgs must be called first; the pattern comes from commandString.
    final String command = createPSCommand(commandString);

    final TShell shell = new TShell()
        .setCommand(command)
        .exec();


    stdout = shell.getStdOut();
    stderr = shell.getStdErr();
    exitCode = shell.getExitCode();

    if (exitCode == 0) {
      return this;
    }

    if (exitCode == 1) {
      return this;
    }

    Logger.debug("pgrep stdout: " + stdout);
    Logger.debug("pgrep stderr: " + stderr);
    Logger.debug("pgrep returncode: " + exitCode);
    Logger.debug("pgrep command line: " + command);

    return this;
  }  //end of execute()

  //##############################################################################
  //
  //      Description       Sets the options string that will allow you to choose
  //                        exactly the options you want.
  //
  //##############################################################################
  public PGrep setCommandArgs(String commandArgs) {
    commandString = commandArgs;
    return this;
  }  //end of setCommandArgs()

  //##############################################################################
  //      
  //    Description       Gets the process IDS from the above command that was 
  //                      run. 
  //                
  //##############################################################################
  public int[] getProcIds() {

    // Each output line is one PID printed by awk. One entry equal to this JVM's own PID is
    // removed, so callers do not see themselves. A non-numeric line makes parseInt throw
    // NumberFormatException.
    if (StringUtils.isNotBlank(stdout)) {

      String[] arrayIds = stdout.split(System.lineSeparator());

      if (ArrayUtils.isNotEmpty(arrayIds)) {

        List<String> listIds = new ArrayList<>(Arrays.asList(arrayIds));

        String currentProcessID = Utils.getCurrentProcessId();

        listIds.remove(currentProcessID);

        if (CollectionUtils.isNotEmpty(listIds)) {

          return listIds.stream()
              .mapToInt(Integer::parseInt)
              .toArray();
        }
      }
    }

    return new int[0];
  }

  public int getExitCode() {
    return exitCode;
  }

  public String getStdout() {
    return stdout;
  }

  public String getStderr() {
    return stderr;
  }


  /**
   * True only if the pipeline exits 0 and prints one or more whitespace-separated PIDs. A blank or
   * null name returns false without running anything. Unlike getProcIds, this process is not
   * excluded.
   */
  public static boolean isExist(final String processName) {

    if (StringUtils.isNotBlank(processName)) {

      final String command = createPSCommand(processName);

      final TShell shell = new TShell()
          .setCommand(command)
          .exec();

      if (shell.getExitCode() == 0) {
        String pid = shell.getStdOut().trim();
        return (StringUtils.isNotBlank(pid) && pid.matches("\\d+(\\s+\\d+)*"));
      }

    }

    return false;
  }

  /**
   * Builds ps ax | grep 'pattern' | grep -v grep | awk, so the grep processes, whose own command
   * lines contain the pattern, are dropped. Example: it's becomes 'it'\''s'.
   */
  private static String createPSCommand(final String processArgs) {
    // escape single quotes so the pattern stays inside the quoted grep argument
    final String quotedArgs = StringUtils.replace(processArgs, "'", "'\\''");
    return PS_AX +
        " | " +
        GREP + " '" + quotedArgs + "'" +
        " " +
        "|" +
        " " +
        FILTER_OUT_GREP +
        " " +
        "|" +
        " " +
        AWK_GET_PID;
  }

}  //end of class

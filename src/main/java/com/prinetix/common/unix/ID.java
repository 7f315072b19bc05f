/*
 * Runs the Unix id command through CmdExecute to report the current process user's numeric uid
 * (-u) or primary gid (-g) as text; a non-zero exit code yields an empty string instead.
 */
package com.prinetix.common.unix;

import com.prinetix.common.CmdExecute;

public class ID {

  private static final String ID_CMD = "id";

  private ID() {
    throw new IllegalStateException(getClass().getName());
  }

  public static String getUid() {

    String command =  ID_CMD + " -u";

    CmdExecute cmdExecute = new CmdExecute().setCommand(command).execCmd();

    int returnCode = cmdExecute.getReturnCode();

    if ( returnCode == 0 ) {
      // Trim removes the trailing newline that id prints.
      return cmdExecute.getStdOut().trim();
    } else {
      return "";
    }
  }

  public static String getGid() {

    String command =  ID_CMD + " -g";

    CmdExecute cmdExecute = new CmdExecute().setCommand(command).execCmd();

    int returnCode = cmdExecute.getReturnCode();

    if ( returnCode == 0 ) {
      return cmdExecute.getStdOut().trim();
    } else {
      return "";
    }

  }

}

package com.prinetix.common.unix;

import com.prinetix.common.TShell;

public final class Runit {

  private Runit() {
    throw new IllegalStateException(getClass().getName());
  }


  //##############################################################################
  //      
  //    Description       Takes a service name and  command and executes them 
  //                      with one another. 
  //                
  //##############################################################################
  public static int service(final String serviceName, final String serviceCommand) {

    // Runs "<command> <service>" in a login shell and returns its exit code; e.g. service("web",
    // "sv restart") runs "sv restart web".
    final TShell shell = new TShell()
        .setLogin(true)
        .setCommand(serviceCommand + " " + serviceName)
        .exec();

    return shell.getExitCode();
  }  //end of service()

}  //end of class

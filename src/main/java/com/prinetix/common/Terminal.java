/*
 * Prints status messages to the console through the single enum instance, choosing by platform
 * between a normal line and a line that the next message overwrites. On Unix every message is
 * printed as a line. On Windows, a SHELL containing bash prints a line and any other SHELL prints
 * nothing. With SHELL unset, a message marked bEnd ends in \r without a newline, so the next one
 * overwrites it.
 */
package com.prinetix.common;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public enum Terminal {
    inst;
    private final AtomicReference<String> stringAtomicRef = new AtomicReference<>();

    private void printToConsole(boolean bEnd) {
       if (SystemUtils.IS_OS_UNIX) {
           System.out.println(this.stringAtomicRef.get());
           return;
       }
       String shell = System.getenv().get("SHELL");
       if (StringUtils.isNotBlank(shell)) {
           if (SystemUtils.IS_OS_WINDOWS) {
               if (shell.contains("bash")) {
                   System.out.println(this.stringAtomicRef.get());
               }
           }
       } else {
           if (SystemUtils.IS_OS_WINDOWS) {
               if (shell == null && bEnd) {
                   System.out.print(this.stringAtomicRef.get() + "\r");
                   return;
               }
           }
           System.out.println(this.stringAtomicRef.get());
       }
    }

    public void printMessage(String s) {
       this.stringAtomicRef.set(s);
       inst.printToConsole(false);
    }

    public void printMessage(String s, boolean bEnd) {
       this.stringAtomicRef.set(s);
       inst.printToConsole(bEnd);
    }
}

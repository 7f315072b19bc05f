/*
 * Launches a command through the platform shell so that the launched program runs on independently
 * of the shell that started it; the overloads only differ in the flags they pass to the
 * four-argument command.
 */
package com.prinetix.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.tinylog.Logger;

public final class Spawn
{


  private Spawn()
  {
	  throw new IllegalStateException(getClass().getName());
  }

  public static void command(final List<String> commandAndArguments)
  {
    command(commandAndArguments, false, false, false);
  }

  public static void command(final List<String> commandAndArguments, final boolean ignoreStdErr)
  {
    command(commandAndArguments, ignoreStdErr, false, false);
  }

  public static void commandNoWait(final List<String> commandAndArguments)
  {
    command(commandAndArguments, true, false, true);
  }

  @SuppressWarnings({"AccessStaticViaInstance", "unused"})
  public static void command(final List<String> commandAndArguments, final boolean ignoreStdErr,
		  final boolean ignoreStdOut, final boolean noWait)
  {
    final List<String> commandLine = new ArrayList<>();

    // The arguments are wrapped as cmd /c " start /B cmd /c args ", so start runs the command
    // without opening a new window and the outer cmd can return.
    if (SystemUtils.IS_OS_WINDOWS)
    {
      commandLine.add("cmd");
      commandLine.add("/c");
      commandLine.add("\"");
      commandLine.add("start");
      commandLine.add("/B");
      commandLine.add("cmd");
      commandLine.add("/c");
      commandLine.addAll(commandAndArguments);
      commandLine.add("\"");
    }
    else if (SystemUtils.IS_OS_UNIX)
    {
      commandLine.add("/bin/sh");
      commandLine.add("-c");
      // For example [app, -x] becomes sh -c "nohup app -x </dev/null >/dev/null 2>&1 &": all
      // streams are detached and the trailing & lets sh exit at once.
      commandLine.add("nohup " + String.join(" ", commandAndArguments) + " </dev/null >/dev/null 2>&1 &");
    }
    else
    {
      Logger.info("Spawn unsupported OS");
      return;
    }

    try
    {
      final Process proc;

      proc = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
      // waitFor only waits for the outer shell, not for the backgrounded command.
      if (!noWait)
      {
        final int exitCode = proc.waitFor();
        if (exitCode != 0)
        {
          new StreamGobbler(proc.getErrorStream()).start();
          new StreamGobbler(proc.getInputStream()).start();
        }

        if (!ignoreStdErr)
        {
          new StreamGobbler(proc.getErrorStream()).start();
        }
        if (!ignoreStdOut)
        {
          new StreamGobbler(proc.getInputStream()).start();
        }
      }
    }
    catch (final Exception e)
    {
      ExceptionCause.log(e);
      if (e instanceof InterruptedException)
      {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * The result comes from Env.getEnvBool, given the name as a char array and false as the second
   * argument.
   */
  public static boolean isSpawn()
  {
    final boolean VFY_SPAWN = false;
    final char[] ENV_VFY_SPAWN = {'V','F','Y','_','S','P','A','W','N'};

    return Env.getEnvBool(ENV_VFY_SPAWN, VFY_SPAWN);
  }
}

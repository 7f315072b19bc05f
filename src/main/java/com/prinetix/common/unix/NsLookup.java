package com.prinetix.common.unix;

import com.prinetix.common.Env;
import com.prinetix.common.TShell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.tinylog.Logger;

/*
UNIX - dig -4 ch TXT +timeout=5 +tries=5 +tls +short whoami.cloudflare @1.1.1.1

Windows - NS Lookup
nslookup myip.opendns.com resolver3.opendns.com
*/

public final class NsLookup {

  /**
   * Stays null until myip or one of the command methods has run; after a run, "" means no address
   * was found.
   */
  private final AtomicReference<String> ipAddress = new AtomicReference<>();
  private static final String ERROR_MSG = " command failed with {} and exit code {}";

  /**
   * On a platform that is neither Windows nor Unix no command runs, and the stored address is left
   * as it was.
   */
  public NsLookup myip() {
    // for Windows only runs nslookup, for Linux only runs dig command
    if (SystemUtils.IS_OS_WINDOWS) {
      nsLookupCommand();
    } else if (SystemUtils.IS_OS_UNIX) {
      digCommand();
    }
    return this;
  }

  public synchronized NsLookup digCommand() {

    final String DIG_CMD = "dig";
    final String TIMEOUT = "timed out";
    final String DIG_IPV4_OPT = " -4 ch TXT +timeout=5 +tries=5 +tls +short ";

    // digCommand is public, so the Windows check repeats here; in that case the stored address is
    // not reset.
    if (SystemUtils.IS_OS_WINDOWS) {
      Logger.error("{} is not supported on Windows.", DIG_CMD);
      return this;
    }

    String command = DIG_CMD + DIG_IPV4_OPT + getDigOptString();

    final TShell shell = new TShell()
        .setTimeout(getTimeout())
        .setCommand(command)
        .exec();

    String stdOut = shell.getStdOut();
    int exitCode = shell.getExitCode();

    if (exitCode == 0
        && StringUtils.isNotBlank(stdOut)) {

      // dig can exit 0 and still print a timeout message; that counts as no address.
      if (stdOut.contains(TIMEOUT)) {
        ipAddress.set("");
        return this;
      }

      ipAddress.set(stdOut.replace("\"", "")
          .replaceAll("\\r|\\n", ""));

    } else {
      Logger.debug(DIG_CMD + ERROR_MSG, shell.getStdErr(), exitCode);
      ipAddress.set("");
    }

    return this;
  }

  public synchronized NsLookup nsLookupCommand() {

    final String NS_LOOKUP_CMD = "nslookup";
    final String ADDRESS_REGEX = "^[Aa]ddress.*";

    String command = NS_LOOKUP_CMD + " " + getNsOptString();

    final TShell shell = new TShell()
        .setTimeout(getTimeout())
        .setCommand(command)
        .exec();

    String stdOut = shell.getStdOut();
    int exitCode = shell.getExitCode();

    if (exitCode == 0
        && StringUtils.isNotBlank(stdOut)) {

      if (stdOut.contains("communications error")) {
        ipAddress.set("");
        return this;
      }

      // Only the last three lines are scanned, where nslookup prints the answer rather than the
      // server it asked. The first Address line in that window wins.
      List<String> lines = Arrays.asList(stdOut.split("\\r|\\n"));

      List<String> lastLines = new ArrayList<>(
          lines.subList(Math.max(0, lines.size() - 3), lines.size()));

      if (CollectionUtils.isNotEmpty(lastLines)) {

        ipAddress.set("");
        for (String line : lastLines) {
          if (line.matches(ADDRESS_REGEX)) {
            final String ip = line.split(":")[1];
            ipAddress.set(ip.trim());
            break;
          }
        }
      }

    } else {
      ipAddress.set("");
    }

    return this;
  }

  private synchronized String getIPAddress(final String output) {

    final Pattern r = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)");
    final Matcher m = r.matcher(output);

    if (m.find()) {

      final String ipAddress = m.group(1);

      if (StringUtils.isNotBlank(ipAddress)) {
        return ipAddress.trim();
      }

    }

    return "";
  }

  public synchronized String getIPAddress() {
    return ipAddress.get();
  }

  /**
   * Timeout for the lookup shell, read from the environment variable spelled by the char array,
   * with 10 passed as the default.
   */
  private static int getTimeout() {

    final int DFLT_NS_TIMEOUT = 10;

    char[] ENV_NS_TIMEOUT = new char[] {'V', 'F', 'Y', '_', 'N', 'S', '_', 'T', 'I', 'M', 'E', 'O', 'U', 'T'};

    return Env.getEnvInt(ENV_NS_TIMEOUT, DFLT_NS_TIMEOUT);
  }

  /**
   * Query and server arguments for dig, overridable by environment; the value is appended to the
   * command line as is.
   */
  private static String getDigOptString() {

    final String DFLT_DIG_OPT_STRING = "whoami.cloudflare @1.1.1.1";

    char[] ENV_DIG_OPT = new char[] {'V', 'F', 'Y', '_', 'D', 'I', 'G', '_', 'O', 'P', 'T'};

    return Env.getEnvString(ENV_DIG_OPT, DFLT_DIG_OPT_STRING);
  }

  /**
   * Same for nslookup: the host to look up, followed by the resolver to ask.
   */
  private static String getNsOptString() {

    final String DFLT_NS_OPT_STRING = "myip.opendns.com resolver3.opendns.com";

    char[] ENV_NS_OPT = new char[] {'V', 'F', 'Y', '_', 'N', 'S', '_', 'O', 'P', 'T'};

    return Env.getEnvString(ENV_NS_OPT, DFLT_NS_OPT_STRING);
  }

}

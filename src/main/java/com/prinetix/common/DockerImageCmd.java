/*
 * Runs a Docker image listing that leaves out dangling images, and keeps its trimmed output and
 * exit code for later reads. execute must be called first. Until then, the getters return null or
 * zero, and getList returns Utils.setNone().
 */
package com.prinetix.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class DockerImageCmd {

    private String stdout;
    private String stderr;
    private int exitCode = 0;

    //
    // +--------------------------------------------------------------+
    // | sudo  docker  images  --filter  dangling=false               |
    // +--------------------------------------------------------------+
    //
    public DockerImageCmd execute() {
        final char[] SUDO_CMD               = {'s', 'u', 'd', 'o'};
        final char[] DOCKER_CMD             = {'d', 'o', 'c', 'k', 'e', 'r'};
        final char[] IMAGES_OPT             = {'i', 'm', 'a', 'g', 'e', 's'};
        final char[] FILTER_OPT             = {'-', '-', 'f', 'i', 'l', 't', 'e', 'r'};
        final char[] EXCEPT_DANGLING        = {'d', 'a', 'n', 'g', 'l', 'i', 'n', 'g', '=', 'f', 'a', 'l', 's', 'e'};
        final String cmdString = String.valueOf(SUDO_CMD) + " " +                         // sudo
                                 String.valueOf(DOCKER_CMD) + " " +                       // docker
                                 String.valueOf(IMAGES_OPT) + " " +                       // images
                                 String.valueOf(FILTER_OPT) + " " +                       // --filter
                                 String.valueOf(EXCEPT_DANGLING);   // list except dangling images
        // Output is trimmed so that getList does not see leading or trailing blank lines.
        TShell shell = new TShell().setCommand(cmdString).exec();
        this.stdout = shell.getStdOut().trim();
        this.stderr = shell.getStdErr().trim();
        this.exitCode = shell.getExitCode();
        return this;
    }

    public List<String> getList() {
        if (StringUtils.isNotBlank(this.stdout)) {
            // Split on any line ending char, creating array of lines.
            List<String> list = new ArrayList<>(Arrays.asList(this.stdout.split("\\r?\\n")));
            // The first line of the listing is the column header, so only image rows remain;
            // output with just the header gives an empty list.
            list.remove(0);     // Remove first item (title)
            return list;
        }
        // Reached when stdout is null, empty or only whitespace.
        return Utils.setNone();
    }

    public String getStdout() {
        return this.stdout;
    }

    public String getStderr() {
        return this.stderr;
    }

    public int getExitCode() {
        return this.exitCode;
    }
}

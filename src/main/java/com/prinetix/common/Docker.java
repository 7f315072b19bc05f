/*
 * Queries the local Docker installation through shell commands: whether the daemon answers,
 * whether a named container is listed, and the size of an image. convertToBytes turns that size
 * into a byte count. Each query checks the command's return code first and parses standard output
 * only when the code is zero; a failure gives false or an empty string.
 */
package com.prinetix.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class Docker {

    private static final Pattern patternImageSize = Pattern.compile(
            "(\\d+MB)$|" +
                    "(\\d+GB)$|" +
                    "(\\d+\\.\\d+MB)$|" +
                    "(\\d+\\.\\d+GB)$");

    /**
     * Throws even when reached through reflection, so the class is never instantiated.
     */
    private Docker() {
        throw new IllegalStateException(this.getClass().getName());
    }

    //
    // Check if docker daemon is running.
    //
    public static boolean isDockerRunning() {
        int returnCode = new CmdExecute().setCommand("docker ps -q").execCmd().getReturnCode();
        return returnCode == 0;
    }

    //
    // Is the named docker container running.
    //
    public static boolean isContainerRunning(String containerName) {
        List<String> cmd = new ArrayList<>();
        //
        // Ensure literal container name is searched, and not built upon any serviceName.
        //
        String sbCmd = "docker " +
                String.valueOf(Constants.DOCKER_PS) +
                " " +
                "-f" +
                " " +
                "name=" +
                "^" +
                containerName +
                "$";
        cmd.add(sbCmd);
        Shell shell = new Shell().Process(cmd);
        int returnCode = shell.getReturnCode();
        if (returnCode == 0) {
            return isDockerContainerRunning(containerName, shell.getStdout());
        }
        return false;
    }

    //
    // Is the docker container running.
    //
    private static boolean isDockerContainerRunning(String containerName, String containers) {
        String DOLLAR_SIGN = "$";
        // The name is used as a regular expression, and $ without multiline mode anchors at the
        // end of the whole output, so the name must close the listing.
        Pattern pattern = Pattern.compile(containerName + DOLLAR_SIGN);
        Matcher matcher = pattern.matcher(containers);
        return matcher.find();
    }

    //
    // Get the container image size.
    //
    public static String getImageFileSize(String imageTagName) {
        List<String> cmd = new ArrayList<>();
        cmd.add("docker images " + String.valueOf(Constants.DOCKER_IMAGE_FILTER_REFERENCE) + imageTagName);
        Shell shell = new Shell().Process(cmd);
        int returnCode = shell.getReturnCode();
        if (returnCode == 0) {
            String record = shell.getStdout();
            // Each alternative is anchored at the end of the output, so only a size that closes
            // the listing, such as "72.8MB" or "1GB", is found; group 0 is the whole match.
            Matcher m = patternImageSize.matcher(record);
            if (m.find()) {
                String size = m.group(0);
                if (StringUtils.isNotBlank(size)) {
                    return size;
                }
            }
        }
        return "";
    }

    //
    // Convert container image size to bytes.
    //
    public static long convertToBytes(String containerImageSize) {
        String EB = "EB";
        String PB = "PB";
        String GB = "GB";
        String MB = "MB";
        // Exponents of 1024 for each unit, in the same order as units; EB is tested first, then
        // PB, GB and MB.
        int[] powers = {6, 5, 3, 2};
        String[] units = {EB, PB, GB, MB};

        containerImageSize = containerImageSize.trim();

        if (containerImageSize.isEmpty()) {
            throw new IllegalArgumentException("Container image size cannot be empty");
        }

        int unitIndex = -1;
        for (int i = 0; i < units.length; i++) {
            if (containerImageSize.endsWith(units[i])) {
                unitIndex = i;
                break;
            }
        }

        if (unitIndex == -1) {
            throw new IllegalArgumentException("Invalid unit in container image size");
        }

        String numberPart = containerImageSize.replace(EB, "")
                .replace(PB, "")
                .replace(GB, "")
                .replace(MB, "");
        // Rejects anything left besides digits with an optional fraction, so "1.5 GB" fails on its
        // space and a bare "GB" fails on its empty number.
        if (!numberPart.matches("\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("Invalid number in container image size");
        }

        double number = Double.parseDouble(numberPart);
        // For "1.5GB": 1.5 × 1024^3 = 1610612736. The cast truncates fractions, and a result past
        // the long range becomes Long.MAX_VALUE.
        return (long) (number * Math.pow(1024, powers[unitIndex]));
    }
}

/*
 * Lists the CPU architecture names the program accepts, split into a CISC group (amd, amd64,
 * x86_64) and a RISC group (arm64, aarch64, arm64v8). The group lookups build a fresh list on each
 * call and look for an exact, case-insensitive match. They return the list's own spelling, or an
 * empty string when nothing matches, and the boolean checks turn that result into true or false. A
 * separate check, isCpuArchSupported, instead matches by substring in either direction across all
 * constants.
 */
package com.prinetix.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public enum CpuArchType {
    LINUX_AMD("amd"),
    LINUX_AMD64("amd64"),
    LINUX_X86_64("x86_64"),
    LINUX_ARM64("arm64"),
    LINUX_AARCH64("aarch64"),
    LINUX_ARMV64("arm64v8");

    private final String cpuArchName;

    // +--------------------------------------------------------------+
    // | Constructor.                                                 |
    // +--------------------------------------------------------------+
    private CpuArchType(String cpuArchName) {
        this.cpuArchName = cpuArchName;
    }

    //
    // Return a list of supported CISC CPU architecture.
    //
    public static List<String> getCiscArchSupportedByNames() {
        // A new list is returned on each call, so callers may change it without affecting later
        // results.
        List<String> ciscCpuArchs = new ArrayList<>();
        ciscCpuArchs.add(CpuArchType.LINUX_AMD.cpuArchName);
        ciscCpuArchs.add(CpuArchType.LINUX_AMD64.cpuArchName);
        ciscCpuArchs.add(CpuArchType.LINUX_X86_64.cpuArchName);
        return ciscCpuArchs;
    }

    //
    // Return a list of supported RISC CPU architecture.
    //
    public static List<String> getRiscArchSupportedByNames() {
        List<String> riscCpuArchs = new ArrayList<>();
        riscCpuArchs.add(CpuArchType.LINUX_ARM64.cpuArchName);
        riscCpuArchs.add(CpuArchType.LINUX_AARCH64.cpuArchName);
        riscCpuArchs.add(CpuArchType.LINUX_ARMV64.cpuArchName);
        return riscCpuArchs;
    }

    //
    // Is architecture CISC supported, return the name.
    //
    public static String isCiscArchSupportedByNames(String cpuArchName) {
        List<String> ciscList = getCiscArchSupportedByNames();
        // The method reference is bound to the argument, so a null name throws before any
        // comparison. A match such as "AMD64" returns the stored "amd64", and no match returns "".
        return ciscList.stream()
                .filter(cpuArchName :: equalsIgnoreCase)
                .findFirst()
                .orElse("");
    }

    //
    // Is architecture RISC supported, return the name.
    //
    public static String isRiscArchSupportedByNames(String cpuArchName) {
        List<String> riscList = getRiscArchSupportedByNames();
        return riscList.stream()
                .filter(cpuArchName::equalsIgnoreCase)
                .findFirst()
                .orElse("");

    }

    //
    // Given a cpuArchName is it CISC architecture.
    //
    public static boolean isCiscCPUArchitecture(String cpuArch) {
        // Relies on the empty string returned for no match being blank.
        return StringUtils.isNotBlank(isCiscArchSupportedByNames(cpuArch));
    }

    //
    // Given a cpuArchName is it RISC architecture.
    //
    public static boolean isRiscCPUArchitecture(String cpuArch) {
        return StringUtils.isNotBlank(isRiscArchSupportedByNames(cpuArch));
    }

    //
    // Get CPU architecture supported as names.
    //
    public static List<String> getCpuArchSupportedByNames() {
        List<String> cpuArchNames = new ArrayList<>();
        for (CpuArchType cpuArch : CpuArchType.values()) {
            cpuArchNames.add(cpuArch.cpuArchName);
        }
        return cpuArchNames;
    }

    //
    // Get CPU architecture supported as types.
    //
    public static List<CpuArchType> getCpuArchSupportedByTypes() {
        return new ArrayList<>(Arrays.asList(CpuArchType.values()));
    }

    public static boolean isCpuArchSupported(String cpuArchName) {
        for (CpuArchType cpuArch : CpuArchType.values()) {
            // Matches when either lowercased name contains the other. For example, "Linux_x86_64"
            // contains "x86_64", and "arm" is contained in "arm64", so both return true. A null
            // name throws.
            if (cpuArch.cpuArchName.toLowerCase().contains(cpuArchName.toLowerCase()) || cpuArchName.toLowerCase().contains(cpuArch.cpuArchName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}

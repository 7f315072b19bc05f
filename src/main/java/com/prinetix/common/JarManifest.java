/*
 * Exposes manifest values of a given jar through a single enum instance. Each public getter calls
 * readAttribs, which rereads the jar into the shared attribute fields, and then reads one value
 * from them. Concurrent calls can therefore see each other's reads. Main attributes come from the
 * manifest's main section, and the others from its "Prinetix" section.
 */
package com.prinetix.common;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

/**
 * Reads the manifest attributes in the <code>exe</code> jar file. A singleton holding the attributes last read.
 *
 */
public enum JarManifest {
    inst;

    /**
     * Null when the jar has no "Prinetix" section or could not be read.
     */
    private Attributes specialAttributes;
    private Attributes mainAttributes;
    private String buildDateTimeStamp;
    private String githash;

    public void readAttribs(String exeLocationName) {
        // Both fields are reset first, so a missing or unreadable jar leaves empty main attributes
        // and no special section instead of values from an earlier read.
        mainAttributes = new Attributes();
        specialAttributes = null;
        if (new File(exeLocationName).exists()) {
            try (JarFile jar = new JarFile(exeLocationName)) {
                // A jar without a manifest is treated as having an empty one.
                Manifest manifest = Objects.requireNonNullElse(jar.getManifest(), new Manifest());
                mainAttributes = manifest.getMainAttributes();
                specialAttributes = manifest.getAttributes("Prinetix");
            } catch (IOException e) {
                ExceptionCause.log(e);
            }
        } else {
            Logger.error("Failed to find jar file {}", exeLocationName);
        }
    }

    private static String getBuildJdkAttrib(Attributes mainAttributes) {
        // Null when the attribute is absent, and the same holds for the other lookups below.
        return mainAttributes.getValue("Build-Jdk");
    }

    private static String getBuiltByAttrib(Attributes mainAttributes) {
        return mainAttributes.getValue("Built-By");
    }

    private static String getGitHashByAttrib(Attributes specialAttributes) {
        // A missing section gives an empty string, but a missing key within the section still
        // gives null.
        if (specialAttributes != null) {
            return specialAttributes.getValue("Implementation-Git");
        }
        return "";
    }

    private static String getStarDateByAttrib(Attributes specialAttributes) {
        if (specialAttributes != null) {
            return specialAttributes.getValue("Implementation-Build");
        }
        return "";
    }

    private static String getCopyrightByAttrib(Attributes specialAttributes) {
        if (specialAttributes != null) {
            // The key ends in an underscore and differs from the one used for the rights text.
            return specialAttributes.getValue("Implementation-Copyright_");
        }
        return "";
    }

    private static String getAllRightsReservedByAttrib(Attributes specialAttributes) {
        if (specialAttributes != null) {
            return specialAttributes.getValue("Implementation-Copyright");
        }
        return "";
    }

    public static String getBuildJdk(String exeLocation) {
        inst.readAttribs(exeLocation);
        return getBuildJdkAttrib(inst.mainAttributes);
    }

    public static String getBuiltBy(String exeLocation) {
        inst.readAttribs(exeLocation);
        return getBuiltByAttrib(inst.mainAttributes);
    }

    public static String getAllRightsReserved(String exeLocation) {
        inst.readAttribs(exeLocation);
        return getAllRightsReservedByAttrib(inst.specialAttributes);
    }

    public static String getCopyright(String exeLocation) {
        inst.readAttribs(exeLocation);
        return getCopyrightByAttrib(inst.specialAttributes);
    }

    public static String getGitHash(String exeLocation) {
        inst.readAttribs(exeLocation);
        return getGitHashByAttrib(inst.specialAttributes);
    }

    public static String getStarDate(String exeLocation) {
        inst.readAttribs(exeLocation);
        return getStarDateByAttrib(inst.specialAttributes);
    }

    /**
     * A blank location gives "". Otherwise the result is the git hash and build value in brackets,
     * e.g. "[abc123][4711]". With no section it is "[][]", and an absent key within the section
     * shows as "null".
     */
    public static String getVersionInfo(String exeLocation) {
        var strVersionInfo = new StringBuilder();
        if (StringUtils.isNotBlank(exeLocation)) {
            inst.readAttribs(exeLocation);
            strVersionInfo
                    .append("[")
                    .append(getGitHashByAttrib(inst.specialAttributes)).append("]")
                    .append("[")
                    .append(getStarDateByAttrib(inst.specialAttributes))
                    .append("]");
            return strVersionInfo.toString();
        }
        return "";
    }

    public static String getCopyrightInfo(String exeLocation) {
        if (StringUtils.isNotBlank(exeLocation)) {
            inst.readAttribs(exeLocation);
            // Joins the two values with ", ". An absent key within the section prints as "null",
            // while no section gives ", ".
            return (getCopyrightByAttrib(inst.specialAttributes) + ", " + getAllRightsReservedByAttrib(inst.specialAttributes));
        }
        return "";
    }
}

package com.prinetix.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

public final class CachedImages {

    private CachedImages() {
        throw new IllegalStateException(this.getClass().getName());
    }

    /**
     * Check for cached images of the exportable aliases, response, list of
     * sha1, creation date, size and tag name, or "none"
     *
     * @return List<String> or "none" in List
     */
    public static List<String> getCachedImagesListing() {

        HashSet<String> hashSet = new HashSet<>();

        // Get the list of exportable regexes and match them against the image cache
        List<String> exportableList = getExportableImages();
        if (CollectionUtils.isNotEmpty(exportableList)) {
            for (String regex : exportableList) {
                // Convert the regex to the norm format and match it anywhere in the path
                String convertedRegex = ".*" + Utils.imageTagToNormFormat(regex) + ".*";

                // With the regex from above try and match .done files in the outgoing cache folder
                try (Stream<Path> walk = Files.walk(Paths.get(Constants.IMAGE_CACHE_OUTGOING));) {
                    // Results are collected first, so HashSet.add runs on one thread even though
                    // the filter runs in parallel.
                    walk.parallel().map(Path::toString)
                            .filter(f -> (f.endsWith(".done") && f.matches(convertedRegex)))
                            .collect(Collectors.toList())
                            .forEach(filePathname -> hashSet.add(getRecord(filePathname)));
                } catch (IOException e) {
                    ExceptionCause.log(e);
                }
            }
        }

        List<String> list = new ArrayList<>(hashSet);
        if (CollectionUtils.isNotEmpty(list)) {
            return Console.getInstance().formatColumns(3, "\\s+", list);
        }

        // A single "none" entry stands for no cached images.
        return Utils.setNone();
    }

    /**
     * Read aliases from the native alias properties file
     *
     * @return List<String> of matching regex pattern
     */
    private static List<String> getExportableImages() {

        HashSet<String> uniquePublicRegex = new HashSet<>();

        KVPairs kvPairs = new KVPairs(Constants.VFY_NATIVE_ALIAS_PROPERTIES_FILE);

        // Convert kvPairs to properties for easier processing
        Properties aliasProperties = kvPairs.getProperties();

        // Filter the list only for export aliases:
        // * host is localhost or 127.0.0.1, or the alias is in an export namespace
        // * Store the regex in a hash set

        for (Map.Entry<Object, Object> entry : aliasProperties.entrySet()) {
            String aliasName = (String) entry.getKey();

            // Each value must be "peer;regex;username;password", exactly four fields.
            String[] identityArray = ((String) entry.getValue()).split(";");
            if (identityArray.length == 4) {
                String localPeer = identityArray[0];
                // An export will have localhost|127.0.0.1 as the first argument or
                // be in an export namespace
                if (localPeer.contains("localhost") ||
                        localPeer.contains("127.0.0.1") ||
                        aliasName.startsWith("export") ||
                        aliasName.startsWith("vos") ||
                        aliasName.startsWith("vzos") ||
                        aliasName.startsWith("*")) {

                    // We require regex not to be .* and username and password to be u1,p1
                    String regex = identityArray[1];
                    String username = identityArray[2];
                    String password = identityArray[3];
                    if (!regex.equals(".*") && username.equals("u1") && password.equals("p1")) {
                        uniquePublicRegex.add(regex);
                    }
                }

            } else {
                // A malformed entry halts the JVM with status 1, and shutdown hooks are skipped.
                String ERROR_MSG = "Format error for alias name " + identityArray[0];
                Logger.error(ERROR_MSG);
                Terminal.inst.printMessage(ERROR_MSG, true);
                Runtime.getRuntime().halt(1);
            }
        }
        return new ArrayList<>(uniquePublicRegex);
    }

    /**
     * List all local cached images
     *
     * @return List<String> or "none" in List
     */
    public static List<String> getLocalCachedImagesListing() {
        List<String> list = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(Paths.get(Constants.IMAGE_CACHE_OUTGOING))) {
            List<String> result = walk.map(Path::toString).filter(f -> f.endsWith(".done")).collect(Collectors.toList());
            if (!result.isEmpty()) {
                for (String filepath : result) {
                    list.add(getRecord(filepath));
                }
            }
            if (CollectionUtils.isNotEmpty(list)) {
                return Console.getInstance().formatColumns(3, "\\s+", list);
            }
        } catch (IOException e) {
            ExceptionCause.log(e);
        }

        return Utils.setNone();
    }

    /**
     * Builds "sha1  createdate  size  tag" so formatColumns can split it on whitespace. Missing
     * fields are logged but still concatenated, so a missing tag appears as "null". Returns "" if
     * the file no longer exists.
     */
    private static String getRecord(String propertiesFilename) {

        final String SPACE_DELIMITED = "  ";
        final String CACHED_IMAGES = "CachedImages";
        final String IS_NULL_EMPTY = "is null or empty";

        File propertiesFile = new File(propertiesFilename);
        if (propertiesFile.exists()) {
            KVPairs kvPairs = new KVPairs(propertiesFilename);
            Properties table = kvPairs.getProperties();

            String createdate = getCreateDateFromPropertiesFile(propertiesFilename);
            if (StringUtils.isBlank(createdate)) {
                Logger.error(Utils.logFormatter("41", CACHED_IMAGES + " createdate", IS_NULL_EMPTY));
            }

            String sha1 = getSha1FromPropertiesFile(propertiesFilename);
            if (StringUtils.isBlank(sha1)) {
                Logger.error(Utils.logFormatter("41", CACHED_IMAGES + " sha1", IS_NULL_EMPTY));
            }

            String hfilesize = getHumanReadableFilesize(getGpgFilename(propertiesFilename));
            if (StringUtils.isBlank(hfilesize)) {
                Logger.error(Utils.logFormatter("41", CACHED_IMAGES + " hfilesize", IS_NULL_EMPTY));
            }

            String tagname = table.getProperty("image.tag.name");
            if (StringUtils.isBlank(tagname)) {
                Logger.error(Utils.logFormatter("41", CACHED_IMAGES + " image.tag.name", IS_NULL_EMPTY));
            }

            return (sha1 + SPACE_DELIMITED + createdate + SPACE_DELIMITED + hfilesize + SPACE_DELIMITED + tagname).trim();
        }

        return "";
    }

    private static String getSha1FromPropertiesFile(String propertiesFilename) {
        // First field of the .sha1 file next to the gpg file
        return FileNIO.readStringFromFile(getGpgFilename(propertiesFilename) + ".sha1").split(" ")[0];
    }

    private static String getCreateDateFromPropertiesFile(String propertiesFilename) {
        // getCreationDate strips the suffix again; the name no longer ends with it, so the second
        // strip leaves it unchanged.
        return getCreationDate(getGpgFilename(propertiesFilename));
    }

    /**
     * Creation time of the file, used to get a stable sort time
     *
     * @param propertiesFilename Filename
     * @return FileTime string, or "Unavailable"
     */
    private static String getCreationDate(String propertiesFilename) {
        Path filePath = null;
        try {
            filePath = Paths.get(getGpgFilename(propertiesFilename));

            if (!Files.exists(filePath)) {
                return "Unavailable";
            }

            BasicFileAttributes attr = Files.readAttributes(filePath, BasicFileAttributes.class);
            // Where the file system keeps no creation time, this may be an implementation-specific
            // value such as the last-modified time.
            FileTime fileTime = attr.creationTime();

            return fileTime.toString();

        } catch (IOException ex) {
            Logger.error(ex);
        }

        return "Unavailable";
    }

    /**
     * Example: "/cache/a.crc.done" becomes "/cache/a". A name not ending in ".crc.done" is
     * returned unchanged.
     */
    private static String getGpgFilename(String propertiesFilename) {
        final char[] CRC_DONE = new char[]{'.', 'c', 'r', 'c', '.', 'd', 'o', 'n', 'e'};
        return StringUtils.removeEnd(propertiesFilename, String.valueOf(CRC_DONE));
    }

    private static String getHumanReadableFilesize(String filename) {
        // File.length gives 0 for a missing file, so no error is raised here.
        return Utils.readableFileSize(new File(filename).length());
    }

}

/*
 * Detects which files with a given name suffix under a directory were added, removed or had their
 * modification time changed. It compares a fresh scan against a map of relative path to
 * last-modified epoch milliseconds, stored in a serialized cache file. detectChanges drives the
 * work: initCache loads the saved map, or writes one from a fresh scan when none can be read.
 * cacheCurrentFileMod then scans the tree, and the two maps are compared into fileChanged. The
 * cache file is rewritten whenever a difference is found, and results are read through isChanged
 * and whatChanged after detectChanges.
 */
package com.prinetix.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;

public class FileCache {
    private String fileExtension = "";
    private Map<String, Long> fromCacheFile;
    /**
     * The scan root defaults to Constants.CWD, while cacheFilename is resolved against the process
     * working directory, not against this directory.
     */
    private Path directory = Paths.get(Constants.CWD);
    private String cacheFilename = ".tmp-cache";
    /**
     * Relative path mapped to its current epoch milliseconds, or to 0 for a file that has
     * disappeared.
     */
    private final Map<String, Long> fileChanged = new HashMap<>();
    /**
     * Relative path mapped to its modification time from the latest scan; this is the map written
     * to the cache file.
     */
    private final Map<String, Long> currentFileModCache = new HashMap<>();


    public FileCache() {
    }

    public FileCache(Path directory, String fileExtension) {
        this.directory = directory;
        this.fileExtension = fileExtension;
    }

    public FileCache setDirectory(Path directory) {
        this.directory = directory;
        return this;
    }

    public FileCache setCacheFilename(String cacheFilename) {
        this.cacheFilename = cacheFilename;
        return this;
    }

    public FileCache setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
        return this;
    }

    /**
     * On a first run with no readable cache file, initCache writes the current state and leaves
     * fromCacheFile null, so nothing is reported as changed.
     */
    public FileCache detectChanges() {
        this.initCache();
        cacheCurrentFileMod();

        if (fromCacheFile != null) {
            for (Map.Entry<String, Long> entry : fromCacheFile.entrySet()) {
                String filePathnameKey = entry.getKey();
                Long fileEpochTimeMilliValue = entry.getValue();

                if (currentFileModCache.containsKey(filePathnameKey)) {
                    Long epochTime = currentFileModCache.get(filePathnameKey);
                    // A difference in either direction counts as a change and records the current
                    // time; for example, a cached 1000 and a current 900 records 900.
                    if (epochTime > fileEpochTimeMilliValue) {
                        fileChanged.put(filePathnameKey, epochTime);
                    }
                    else if (epochTime < fileEpochTimeMilliValue) {
                        fileChanged.put(filePathnameKey, epochTime);
                    }
                } else {
                    // Deleted since the cache file was written
                    fileChanged.put(filePathnameKey, 0L);
                }
            }
            // Added since the cache file was written
            for (Map.Entry<String, Long> entry : currentFileModCache.entrySet()) {
                if (!fromCacheFile.containsKey(entry.getKey())) {
                    fileChanged.put(entry.getKey(), entry.getValue());
                }
            }
            if (!fileChanged.isEmpty()) {
                // Because the filesystem has been changed we backup the changes to cache file
                Utils.serializeToFile(currentFileModCache, cacheFilename);
            }
        }
        return this;
    }

    public boolean isChanged() {
        return !fileChanged.isEmpty();
    }

    public Map<String, Long> whatChanged() {
        return this.fileChanged;
    }

    private FileCache cacheCurrentFileMod() {
        List<Path> fileList = this.findByFileExtension();
        if (CollectionUtils.isNotEmpty(fileList)) {
            for (Path file : fileList) {
                // Keys are relative to directory, so a file at dir/sub/a.txt under dir is stored
                // as sub/a.txt, matching the keys saved earlier.
                String filename = directory.relativize(file).toString();
                currentFileModCache.put(filename, Utils.getEpochLastModified(file.toString()));
            }
        }
        return this;
    }

    private void initCache() {
        if (Files.exists(Paths.get(this.cacheFilename))) {
            // Unchecked cast: the file is expected to hold the map written by serializeToFile. A
            // null result falls into the rebuild branch below.
            this.fromCacheFile = (Map<String, Long>) Utils.deserializeFromFile(this.cacheFilename);
        }

        if (this.fromCacheFile == null) {
            this.cacheCurrentFileMod();
            Utils.serializeToFile(currentFileModCache, cacheFilename);
        }
    }

    /**
     * Walks the whole tree recursively and keeps regular files whose name ends with fileExtension,
     * so an empty extension matches every file. The cache file itself is excluded by comparing
     * absolute paths. An IOException during the walk is logged and yields an empty list.
     */
    private List<Path> findByFileExtension() {
        if (!Files.isDirectory(directory)) {
            throw new IllegalArgumentException("Path must be a directory!");
        }
        final Path cacheFile = Paths.get(cacheFilename).toAbsolutePath();
        try (Stream<Path> walk = Files.walk(directory)) {
            return walk.filter(Files::isRegularFile)
                    .filter(path -> !path.toAbsolutePath().equals(cacheFile))
                    .filter(path -> path.getFileName().toString().endsWith(fileExtension))
                    .collect(Collectors.toList());
        }
        catch (IOException e) {
            ExceptionCause.log(e);
            return Collections.emptyList();
        }
    }
}

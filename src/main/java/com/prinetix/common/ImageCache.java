/*
 * Makes sure the image cache directories exist, creating any that are missing.
 */
package com.prinetix.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the image cache directory structure.
 *
 */
public final class ImageCache {

    private ImageCache() {
        // Throws on any instantiation, since only the static method is meant to be used.
        throw new IllegalStateException(this.getClass().getName());
    }

    public static void createImageCacheDirStruct() {
        // Image cache directories to create if missing
        List<String> listImageCacheDirs = new ArrayList<>();
        listImageCacheDirs.add(Constants.IMAGE_CACHE_ROOT);
        listImageCacheDirs.add(Constants.IMAGE_CACHE_KEYS);
        listImageCacheDirs.add(Constants.IMAGE_CACHE_LOGS);
        listImageCacheDirs.add(Constants.IMAGE_CACHE_INSTALL);
        listImageCacheDirs.add(Constants.IMAGE_CACHE_INCOMING);
        listImageCacheDirs.add(Constants.IMAGE_CACHE_OUTGOING);

        // Directories are handled in list order. Because createDirectories also builds missing
        // parents, the order does not affect the outcome.
        for (String listImageCacheDir : listImageCacheDirs) {
            Path path = Paths.get(listImageCacheDir);
            if (!Files.exists(path)) {
                try {
                    Files.createDirectories(path);
                } catch (IOException e) {
                    // A directory that fails is logged and the loop goes on with the next one.
                    ExceptionCause.log(e);
                }
            }
        }
    }
}

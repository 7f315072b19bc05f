/*
 * Watches one directory with the JDK watch service and reports events for a single file name or
 * file extension to a callback. The constructor copies the event kinds, modifier, name, extension
 * and directory from the watch options. wait registers the directory and hands the service to
 * watch, which blocks taking keys until the thread is interrupted.
 */
package com.prinetix.common;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.apache.commons.lang3.StringUtils;

public final class DirWatch {
    private final String fileext;
    private final String filename;
    private final String directory;
    private final WatchEvent.Modifier modifier;
    private final WatchEvent.Kind<StandardWatchEventKinds>[] kind;

    //
    // Constructor using the given watch options.
    //
    public DirWatch(WatchOptions watchOptions) {
        this.kind = watchOptions.getKind();
        this.modifier = watchOptions.getModifier();
        this.filename = watchOptions.getFilename();
        this.fileext = watchOptions.getFileextension();
        this.directory = watchOptions.getDirectoryname();
    }

    //
    // Monitor a directory when directory name and modifier are set.
    //
    public synchronized void wait(IDirWatch callback) {
        // Without a directory or a modifier, nothing is registered and the call returns at once.
        if (StringUtils.isNotBlank(this.directory) && this.modifier != null) {
            Path dir = Paths.get(this.directory);
            try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
                if (this.kind.getClass().isArray()) {
                    dir.register(watchService, this.kind, this.modifier);
                    watch(watchService, callback);
                }
                dir.register(watchService, this.kind);
                watch(watchService, callback);
            } catch (Exception e) {
                ExceptionCause.log(e);
            }
        }
    }

    //
    // Do the actual watching of a directory.
    //
    private synchronized void watch(WatchService watchService, IDirWatch callback) {
        WatchKey key;
        try {
            while ((key = watchService.take()) != null) {
                Path path = (Path) key.watchable();
                for (WatchEvent<?> event : key.pollEvents()) {
                    // Overflow events carry no file context, so they are skipped.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    String watchfilename = path.resolve((Path) event.context()).toFile().getName();
                    // An exact name match is checked first; otherwise the name is checked against
                    // the extension suffix, so each event is reported at most once.
                    if (StringUtils.isNotBlank(watchfilename) && watchfilename.equals(this.filename)) {
                        callback.eventNotify(watchfilename, event.kind());
                    } else if (StringUtils.isNotBlank(this.fileext) && watchfilename.endsWith(this.fileext)) {
                        callback.eventNotify(watchfilename, event.kind());
                    }
                }
                // Resetting the key lets it be queued again; without this, no further events would
                // arrive from this directory.
                key.reset();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see why watching ended.
            Thread.currentThread().interrupt();
        }
    }
}

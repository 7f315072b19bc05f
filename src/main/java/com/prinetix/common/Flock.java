/*
 * Holds one process-wide lock on a named file through a lazily created singleton, so every caller
 * shares the same filename, stream and lock. Calling lock creates or truncates the file and blocks
 * until an exclusive lock is held, and release unlocks, closes and deletes the file. The fields
 * set by lock are what release later uses, so lock must come first.
 */
package com.prinetix.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.tinylog.Logger;

public class Flock {

    private String filename;

    private FileLock fileLock;
    private FileOutputStream fileOutputStream;

    private Flock() {
    }

    public static Flock getInstance() {
        return Flock.Singleton.instance;
    }

    private static final class Singleton {
        private static final Flock instance = new Flock();
    }

    /**
     * Does nothing unless a valid lock is held. Once the lock is valid, the lock, its channel and
     * then the stream are closed before the file is deleted, and any IOException is only logged.
     */
    public void release() {
        // Release file lock, close, and remove file
        if (fileLock != null && fileLock.isValid()) {
            try {
                fileLock.release();
                fileLock.close();
                fileOutputStream.close();
                FileNIO.deleteFileIfExistQuietly(filename);
            } catch (IOException e) {
                Logger.debug(e.getMessage());
            }
        }
    }

    public String getFilename() {
        return filename;
    }

    public Path getFilenamePath() {
        return Paths.get(filename);
    }

    /**
     * A null name leaves the current state untouched. An IOException is logged and leaves no new
     * lock, so release then does nothing.
     */
    public void lock(String filename) {
        if (filename != null) {
            this.filename = filename;

            // Delete existing/stale Flock file, one that no process holds locked
            if (isStale(filename)) {
                FileNIO.deleteFileIfExistQuietly(filename);
            }

            // Create file lock
            try {
                fileOutputStream = new FileOutputStream(filename);
                FileChannel fileChannel = fileOutputStream.getChannel();
                // Blocks until no other process holds a lock on the file.
                fileLock = fileChannel.lock();
            } catch (IOException e) {
                Logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Opens with WRITE only, so a missing file throws and counts as stale. Deleting it then has no
     * effect. A lock that can be acquired means no process holds it, and it is dropped when the
     * channel closes. A null from tryLock means another process holds the lock, and an overlapping
     * lock means this JVM holds it; both count as not stale.
     */
    private static boolean isStale(String filename) {
        try (FileChannel fileChannel = FileChannel.open(Paths.get(filename), StandardOpenOption.WRITE)) {
            return fileChannel.tryLock() != null;
        } catch (IOException e) {
            return true;
        } catch (OverlappingFileLockException e) {
            return false;
        }
    }
}

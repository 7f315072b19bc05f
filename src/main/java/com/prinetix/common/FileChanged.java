/*
 * Watches a single file and calls an IFileChanged callback when its content changes. The
 * modification time must first move past the last recorded one. Only then is a SHA-512 checksum
 * computed and compared, so a touch without a content change just updates the baseline. monitor
 * creates one instance and runs hasChanged on it periodically from a single-thread scheduled
 * executor. hasChanged and getLastModified are synchronized, so checks on one instance never
 * interleave.
 */
package com.prinetix.common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class FileChanged {
    private String fileHash;
    private final String filename;
    /**
     * Modification time at the last accepted check; hashing happens only when
     * lastModifiedTimeStamp is greater than this.
     */
    private long lastModTimeCheck;
    private boolean isFileExist = false;
    private long lastModifiedTimeStamp = 0L;
    private static final long MIN_INTERVAL_PERIOD = 100L; // 100 millisecond
    private static final long MAX_INTERVAL_PERIOD = 10_000L; // 10 seconds

    /**
     * Records the current modification time and checksum as the baseline, so only later edits are
     * reported. For a missing file the timestamp stays 0.
     */
    public FileChanged(String filename) {
        this.filename = filename;
        this.getLastModified();
        this.lastModTimeCheck = this.lastModifiedTimeStamp;
        fileHash = FileHash.SHA512.checksum(new File(filename));
    }

    public synchronized void hasChanged(IFileChanged callback) {
        this.getLastModified();

        // A file that is currently missing is skipped without touching the stored state, so it is
        // compared again once it reappears.
        if (isFileExist) {
            if (this.lastModifiedTimeStamp > this.lastModTimeCheck) {
                File checksumFile = new File(filename);

                if (checksumFile.exists()) {
                    String latestFileHash = FileHash.SHA512.checksum(checksumFile);
                    if (!fileHash.equals(latestFileHash)) {
                        // Milliseconds between the previous and the new modification time; for
                        // example, 5,000 and 7,500 give 2,500.
                        var timeDifference = lastModifiedTimeStamp - lastModTimeCheck;
                        fileHash = latestFileHash;
                        lastModTimeCheck = lastModifiedTimeStamp;
                        callback.changedFileEvent(this.filename, timeDifference, latestFileHash);
                    }
                    else {
                        fileHash = latestFileHash;
                        lastModTimeCheck = lastModifiedTimeStamp;
                    }
                }
            }
        }
    }

    /**
     * When the file is missing, only isFileExist is cleared and the previous timestamp is kept.
     */
    private synchronized void getLastModified() {
        File file = new File(this.filename);
        if (file.exists()) {
            this.isFileExist = true;
            this.lastModifiedTimeStamp = file.lastModified();
        }
        else {
            this.isFileExist = false;
        }
    }

    /**
     * Does nothing if the file is absent at call time. The interval is passed to
     * Utils.enforceMinMax with bounds of 100 and 10,000 milliseconds, and the executor thread gets
     * maximum priority.
     */
    public static void monitor(String filenameToMonitor, long delayInMsecs, long intervalInMsecs, IFileChanged callback) {
        var filenamePath = Paths.get(filenameToMonitor);
        if (Files.exists(filenamePath)) {
            var fileChanged = new FileChanged(filenamePath.toString());
            final var period = Utils.enforceMinMax(intervalInMsecs, MIN_INTERVAL_PERIOD, MAX_INTERVAL_PERIOD);
            Runnable fileChangeTask = () -> fileChanged.hasChanged(callback);
            ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor(Utils.getThreadFactory("ThdWindowsFileChanges", false, Thread.MAX_PRIORITY));
            // The executor stays running so the periodic check keeps firing
            ses.scheduleAtFixedRate(fileChangeTask, delayInMsecs, period, TimeUnit.MILLISECONDS);
        }
    }
}

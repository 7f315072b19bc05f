/*
 * Streams a buffered HTTP response body into a local file while reporting progress, either
 * creating the file or appending to a partial copy. progressIndicator stores the stream, length,
 * filename and callbacks in fields, and newWriteOrAppend then reads the shared HttpConfig
 * singleton to pick a mode: a positive configured length appends to an existing file, and a zero
 * length creates a file only if none exists. Both modes go through fastChannelWrite, which copies
 * the stream and drives either a console progress bar or the IProgress callback. I/O failures are
 * not thrown; they are recorded through RestartStatus, with a separate code for each step.
 */
package com.prinetix.common.http;

import com.prinetix.common.FileNIO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarBuilder;

import org.apache.commons.lang3.StringUtils;

public final class FastChannel {
    private String filename;
    private long contentLength;
    /**
     * One object is reused for every error this instance reports, and its code and description are
     * set again at each failure before being handed to RestartStatus.
     */
    private final RestartInfo restartInfo = new RestartInfo();
    /**
     * Despite its name, this holds the ICompleted callback, which receives the finished bar, the
     * filename and the total length.
     */
    private ICompleted progressBarCallback;
    /**
     * Holds the IProgress callback, which gets per-chunk byte counts only when no progress bar was
     * built.
     */
    private IProgress progressCompleteCallback;
    /**
     * Built only when file monitoring is off; while it is null, fastChannelWrite reports through
     * the IProgress callback instead.
     */
    private ProgressBarBuilder progressBarBuilder;
    private BufferedInputStream bufferedInputStream;

    /**
     * With a null stream this only stores the IProgress callback and writes nothing; otherwise the
     * ICompleted callback is required, and the whole download runs at once on the caller's thread.
     */
    public void progressIndicator(
            final String taskName,
            final long contentLength, final String filename, final BufferedInputStream bufferedInputStream,
            final ICompleted progressBarCallback, final IProgress progressCompleteCallback) {

        this.progressCompleteCallback = progressCompleteCallback;

        if (bufferedInputStream != null) {
            Objects.requireNonNull(progressBarCallback, "IComplete callback can not be null.");
            this.filename = filename;
            this.contentLength = contentLength;
            this.progressBarCallback = progressBarCallback;
            this.bufferedInputStream = bufferedInputStream;
            if (!HttpConfig.getInstance().getFileMonitor()) {
                // The bar's maximum starts as the response length; appendByChannel widens it later
                // to include the bytes already on disk.
                progressBarBuilder = PIndicators.getProgressBarBuilder(contentLength, taskName);
            }
            newWriteOrAppend();
        }
    }

    private void newWriteOrAppend() {
        final Path filenamePath = Paths.get(filename);
        // When monitoring is on, the entry is recorded before any data is written, whichever
        // branch follows.
        if (HttpConfig.getInstance().getFileMonitor()) {
            writeMonitorFile(filename);
        }
        // A positive configured length means a resume, and the append happens only if the partial
        // file exists, so with no file nothing is written; a zero length never overwrites an
        // existing file; a negative length writes nothing.
        if (HttpConfig.getInstance().getFileLength() > 0L) {
            if (Files.exists(filenamePath)) {
                appendByChannel();
            }
        } else if (HttpConfig.getInstance().getFileLength() == 0L) {
            if (!Files.exists(filenamePath)) {
                newWriteByChannel();
            }
        }
    }

    private void appendByChannel() {
        final Path filenamePath = Paths.get(filename);
        // APPEND without CREATE makes the open fail if the file is gone after the existence check,
        // which ends in the catch below.
        try (OutputStream outputStream = Files.newOutputStream(filenamePath, StandardOpenOption.APPEND)) {
            final long totalFileBytes = FileNIO.getFileSize(filenamePath);
            // Example: if getFileSize returns 400 and contentLength is 600, the bar maximum and
            // the reported total are both 1000, and counting starts at 400.
            final long totalContentLength = contentLength + totalFileBytes;
            if (progressBarBuilder != null) {
                progressBarBuilder.setInitialMax(totalContentLength);
            }
            final ProgressBar progressBar = fastChannelWrite(totalFileBytes, outputStream);
            // When an ICompleted callback is present it receives the bar; otherwise the bar and
            // the input stream are handed to Util.quietlyClose here.
            if (progressBarCallback != null) {
                progressBarCallback.onDone(progressBar, filename, totalContentLength);
            } else {
                Util.quietlyClose(progressBar, bufferedInputStream);
            }
        } catch (IOException e) {
            restartInfo.setRestartStatusCode(369100);
            restartInfo.setRestartStatusDescription(String.valueOf(e.getCause() != null ? e.getCause() : e));
            RestartStatus.setRestartError(restartInfo);
        }
    }

    private void newWriteByChannel() {
        final Path filenamePath = Paths.get(filename);
        // CREATE_NEW makes the open fail if the file appeared after the existence check, so an
        // existing file is never truncated.
        try (OutputStream outputStream = Files.newOutputStream(filenamePath, StandardOpenOption.CREATE_NEW)) {
            final ProgressBar progressBar = fastChannelWrite(0L, outputStream);
            if (progressBarCallback != null) {
                // A null bar means monitoring mode or a failed copy, and in that case the callback
                // is given no filename.
                if (progressBar == null) {
                    progressBarCallback.onDone(null, null, contentLength);
                } else {
                    progressBarCallback.onDone(progressBar, filename, contentLength);
                }
            } else {
                Util.quietlyClose(progressBar, bufferedInputStream);
            }
        } catch (IOException e) {
            restartInfo.setRestartStatusCode(369101);
            restartInfo.setRestartStatusDescription(String.valueOf(e.getCause() != null ? e.getCause() : e));
            RestartStatus.setRestartError(restartInfo);
        }
    }

    /**
     * Counts from totalFileBytesRead, so resumed downloads report absolute positions. Returns the
     * bar that was built, or null if none was built or if reading or writing failed; on failure
     * the bar is closed and the error recorded instead of thrown.
     */
    private ProgressBar fastChannelWrite(final long totalFileBytesRead, final OutputStream outputStream) {
        ProgressBar progressBar = null;
        try {
            if (progressBarBuilder != null) {
                // Each call builds a new bar from the builder, after appendByChannel has already
                // set its maximum.
                progressBar = progressBarBuilder.build();
            }
            int bytesRead = 0;
            final byte[] buffer = new byte[Util.getHttpBufferSize()];
            long totalBytesRead = totalFileBytesRead;
            while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
                if (progressBar != null) {
                    progressBar.stepTo(totalBytesRead);
                } else {
                    if (progressCompleteCallback != null) {
                        // The total passed is contentLength plus the bytes already on disk, which
                        // matches the bar maximum set in appendByChannel.
                        progressCompleteCallback.percentageCompleted(totalBytesRead, contentLength + totalFileBytesRead);
                    }
                }
            }
            return progressBar;
        } catch (IOException e) {
            if (progressBar != null) {
                progressBar.close();
            }
            restartInfo.setRestartStatusCode(369102);
            restartInfo.setRestartStatusDescription(String.valueOf(e.getCause() != null ? e.getCause() : e));
            RestartStatus.setRestartError(restartInfo);
            return null;
        }
    }

    private void writeMonitorFile(final String filename) {
        // The entry is the filename, a space, the content length and a newline.
        final String monitorEntry = filename + " " + contentLength + "\n";
        if (StringUtils.isNotBlank(monitorEntry)) {
            final String monitorFilepathname = Util.getMonitorFilepathname();
            // Only the text before the first space is checked for uniqueness, so a filename that
            // contains spaces is checked by its first word alone.
            final String[] tokens = monitorEntry.split(" ");
            // An entry is not written again for a key already in the monitor file, even when the
            // length differs.
            if (Util.isKeyUnique(tokens[0], monitorFilepathname)) {
                FileNIO.writeStringToFile(monitorFilepathname, monitorEntry);
            }
        } else {
            restartInfo.setRestartStatusCode(369103);
            restartInfo.setRestartStatusDescription(Constants.WRITE_MONITOR_FAILED);
            RestartStatus.setRestartError(restartInfo);
        }
    }
}

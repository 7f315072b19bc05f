/*
 * Downloads one remote file into a local file with Jetty's asynchronous HttpClient. It resumes
 * from any bytes an earlier attempt left on disk by sending an open-ended range request. Response
 * bytes are appended to a FileChannel as they arrive, and progress goes either to a progress bar
 * or to a percentage callback. The calling thread blocks on a latch until the response completes,
 * fails, or the timeout passes. Failures are not thrown; they are recorded as numbered codes and
 * descriptions through HttpStatus or RestartStatus, using the instance's httpInfo and restartInfo
 * objects.
 */
package com.prinetix.common.http;

import com.prinetix.common.Env;
import com.prinetix.common.FileNIO;
import com.prinetix.common.Utils;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import me.tongfei.progressbar.ProgressBar;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpHeader;

public final class AsyncFastChannel {

    private final HttpInfo httpInfo = new HttpInfo();
    /**
     * Reused for every restart error: each failure overwrites its code and description before
     * passing it to RestartStatus.
     */
    private final RestartInfo restartInfo = new RestartInfo();

    /**
     * Set only by quiet and read only when no progress bar is given.
     */
    private IProgress progressCompleteCallback;

    /**
     * Downloads without a progress bar and reports the written and total byte counts to
     * progressCompleteCallback instead.
     */
    public void quiet(String urlString, String filePathname, HttpClient httpClient, ICompleted completedCallback, IProgress progressCompleteCallback) {

        this.progressCompleteCallback = progressCompleteCallback;

        asyncFastChannelWrite(null, null, urlString, filePathname, httpClient, completedCallback);
    }

    /**
     * Steps the given bar to the running byte count as each chunk is written.
     */
    public void progressIndicator(ProgressBar progressBar, String taskName, String urlString, String filePathname, HttpClient httpClient, ICompleted completedCallback) {

        asyncFastChannelWrite(progressBar, taskName, urlString, filePathname, httpClient, completedCallback);
    }

    // Write the bytes as they come in
    private void asyncFastChannelWrite(ProgressBar progressBar, String taskName, String webRootUrl, String filePathname, HttpClient httpClient, ICompleted completedCallback) {

        // the remote file name is the local one without ".-"
        final String tmpFilename = FilenameUtils.getName(filePathname);
        // For /data/.-report.zip, the bytes go to /data/.-report.zip and the URL ends in
        // report.zip, since every ".-" is removed from the remote name.
        final String filename = tmpFilename.replace(".-", "");

        final String directory = FilenameUtils.getFullPath(filePathname);
        final String tmpFilePathname = directory + tmpFilename;

        final Path tmpFilenamePath = Paths.get(tmpFilePathname);

        // The callbacks run on Jetty's threads, and lambdas cannot reassign locals, so the
        // counters are AtomicLong holders.
        final AtomicLong contentLength = new AtomicLong();
        final AtomicLong bytesWritten = new AtomicLong();

        // Counted down by whichever of onComplete or onResponseFailure runs first; the calling
        // thread waits on it below.
        final var countdownLatch = new CountDownLatch(1);

        JettyUtil.setAsyncHttpAttributes(httpClient);

        // start the client only if it is not running yet
        if (!httpClient.isStarted()) {
            JettyUtil.start(httpClient);
        }

        // Nothing is inserted between the root and the encoded name, so the root must already end
        // with any separator it needs.
        final String webUrl = webRootUrl + Utils.getEncodedString(filename);

        if (Util.basicAuthentication()) {
            httpClient.getAuthenticationStore().addAuthentication(HttpCred.inst.getAuthentication(webUrl));
        }

        // byte offset to resume the download from
        final long range;

        // Begin by seeing if we have a previous write to the filesystem.
        if (Files.exists(tmpFilenamePath)) {
            // The existing size serves both as the range offset and as the starting byte count, so
            // progress continues from there. For example, 1000 bytes on disk request everything
            // from byte 1000 on.
            range = FileNIO.getFileSize(tmpFilenamePath);
            bytesWritten.set(range);
        } else {
            range = 0L;
        }

        // try-with-resources closes the channel when this block ends. That is why the latch wait
        // sits inside it: the content callbacks need the channel open.
        try (FileChannel fileChannel = getFileChannel(tmpFilenamePath)) {

            // null when the file could not be opened
            if (fileChannel != null) {

                // flush the channel to the storage device
                forceWrite(fileChannel);

                // The empty listener passed to send makes the request asynchronous; results are
                // handled in onComplete and signalled through the latch.
                httpClient.newRequest(webUrl)
                        .onResponseHeaders(response -> {
                            // The total includes the resumed bytes: with 1000 bytes on disk and a
                            // Content-Length of 4000 for the remainder, contentLength becomes
                            // 5000.
                            contentLength.set(range + response
                                    .getHeaders()
                                    .getField(HttpHeader.CONTENT_LENGTH)
                                    .getLongValue());
                        })
                        .onRequestHeaders(request -> {
                            if (range > 0) {
                                // A fresh download sends no range header and receives the whole
                                // file.
                                request.header(String.valueOf(Constants.RANGE), String.valueOf(Constants.BYTES) + range + "-");
                            }
                        })
                        .onComplete(request -> {
                            // a failed request is no download, onResponseFailure has recorded it
                            if (request.isFailed()) {
                                // The latch is released without calling completedCallback, so the
                                // waiting thread returns.
                                close(countdownLatch);
                                return;
                            }
                            // nor is an error status
                            if (request.getResponse().getStatus() / 100 != 2) {
                                // Any status outside 200-299 is recorded through HttpStatus, and
                                // completedCallback is not called.
                                httpInfo.setHttpStatusCode(request.getResponse().getStatus());
                                httpInfo.setHttpStatusDescription(request.getResponse().getReason());
                                HttpStatus.setHttpStatusInfo(httpInfo);
                                close(countdownLatch);
                                return;
                            }
                            // The final step makes the bar show the full byte count before the
                            // completion callback runs.
                            if (progressBar != null) {
                                progressBar.stepTo(bytesWritten.get());
                            }
                            // Reached only for a 2xx response that did not fail. The callback
                            // receives the local path and the expected total length.
                            completedCallback.onDone(progressBar, tmpFilePathname, contentLength.get());
                            close(countdownLatch);
                        })
                        .onResponseFailure((response, failure) -> {
                            String failReason = response.getReason();
                            httpInfo.setHttpStatusCode(369210);
                            httpInfo.setHttpStatusDescription(failReason);
                            HttpStatus.setHttpStatusInfo(httpInfo);
                            // Both this and onComplete count down the latch. The second call finds
                            // a count of zero and does nothing.
                            close(countdownLatch);
                        })
                        .onResponseContent((response, byteBuffer) -> {

                            // an error status's body is not part of the file
                            if (response.getStatus() / 100 != 2) {
                                // The body of an error response is never written, so the local
                                // file keeps only good bytes.
                                return;
                            }
                            try {

                                // The count returned by write, not the buffer's size, is added to
                                // the total.
                                bytesWritten.set(bytesWritten.get() + fileChannel.write(byteBuffer));

                                if (progressBar != null) {
                                    progressBar.stepTo(bytesWritten.get());
                                } else if (progressCompleteCallback != null) {

                                    long writtenSoFar = bytesWritten.get();
                                    long totalLength = contentLength.get();

                                    // report only once both counts are known
                                    if (writtenSoFar > 0 && totalLength > 0) {
                                        // Skipped while either count is zero, so the callback
                                        // never receives a zero total.
                                        progressCompleteCallback.percentageCompleted(writtenSoFar, totalLength);
                                    }
                                }
                            } catch (IOException ioe) {
                                // A failed write is recorded as a restart error but does not stop
                                // the request, and later chunks still try to write.
                                restartInfo.setRestartStatusCode(369216);
                                restartInfo.setRestartStatusDescription(Constants.RESTART_ON_RESPONSE_CONTENT_ERROR
                                        + String.valueOf(ioe.getCause() != null ? ioe.getCause() : ioe));
                                RestartStatus.setRestartError(restartInfo);
                            }
                        }).send(result -> { });

                // Blocks for up to getMaxLatchTimeout seconds. A timeout or an interruption is
                // recorded as a restart error.
                boolean awaited = latchAwait(countdownLatch, getMaxLatchTimeout());
                if (!awaited) {
                    restartInfo.setRestartStatusCode(369211);
                    restartInfo.setRestartStatusDescription(Constants.RESTART_TIME_ELAPSED_TRY_AGAIN);
                    RestartStatus.setRestartError(restartInfo);
                }
            }

        } catch (IOException e) {
            // Reached when closing the channel fails, since the other I/O errors are caught inside
            // their own helpers and callbacks.
            restartInfo.setRestartStatusCode(369212);
            restartInfo.setRestartStatusDescription(Constants.RESTART_FILE_CHANNEL_ERROR + tmpFilenamePath);
            RestartStatus.setRestartError(restartInfo);
        }
    }

    // Opens the file for appending, creating it first if needed;
    // returns null when it cannot be opened.
    private FileChannel getFileChannel(Path filenamePath) {

        // A null path fails fast with NullPointerException instead of being recorded as a restart
        // error.
        Objects.requireNonNull(filenamePath);

        try {

            // if the file does not exist then we create it for the first time
            if (Files.exists(filenamePath)) {

                // APPEND places the new bytes after those already saved, which the range offset
                // relies on.
                return FileChannel.open(filenamePath, StandardOpenOption.APPEND);

            } else {

                // createFile throws if the file appeared after the exists check, and that
                // IOException is recorded like any other open failure.
                Path path = Files.createFile(filenamePath);

                return FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            }

        } catch (IOException e) {
            restartInfo.setRestartStatusCode(369213);
            restartInfo.setRestartStatusDescription(Constants.RESTART_FILE_CHANNEL_ERROR + filenamePath);
            RestartStatus.setRestartError(restartInfo);
        }

        // Null makes the caller skip the request entirely, after the error above has been
        // recorded.
        return null;
    }

    // Flush the channel's content and metadata to the storage device.
    private void forceWrite(FileChannel fileChannel) {

        final boolean IMMEDIATE_WRITE = true;

        try {

            fileChannel.force(IMMEDIATE_WRITE);

        } catch (IOException e) {

            String exception = ExceptionUtils.getMessage(e);
            restartInfo.setRestartStatusCode(369214);
            restartInfo.setRestartStatusDescription(Constants.RESTART_FILECHANNEL_FORCE_ERROR + exception);
            RestartStatus.setRestartError(restartInfo);
        }
    }

    // Wait up to timeout seconds; false when the wait timed out or was interrupted.
    private boolean latchAwait(CountDownLatch countDownLatch, long timeout) {

        boolean bAwait = false;

        try {

            bAwait = countDownLatch.await(timeout, TimeUnit.SECONDS);

        } catch (InterruptedException e) {
            // restore the interrupted flag
            Thread.currentThread().interrupt();
        }
        return bAwait;
    }

    // close the latch safely if it has not yet been closed.
    private void close(CountDownLatch countDownLatch) {
        if (countDownLatch.getCount() >= 1) {
            countDownLatch.countDown();
        }
    }

    // Provide sufficient time for this to complete, if
    // required
    private static long getMaxLatchTimeout() {

        // Measured in seconds because latchAwait uses TimeUnit.SECONDS. The default of 3600 is one
        // hour and is passed to Env.getEnvLong together with the variable name held in the char
        // array.
        final int VFY_MAX_LATCH_TIMEOUT = 3600;
        final char [] ENV_VFY_MAX_LATCH_TIMEOUT =  { 'V', 'F', 'Y', '_', 'M', 'A', 'X', '_', 'L', 'A', 'T', 'C', 'H', '_', 'T', 'I', 'M', 'E', 'O', 'U', 'T'};

        return Env.getEnvLong(ENV_VFY_MAX_LATCH_TIMEOUT, VFY_MAX_LATCH_TIMEOUT);
    }

}

/*
 * Brings one local file up to date with its remote copy, using the remote .sha1 file to decide
 * whether a download is needed. start runs four steps in a fixed order: publish the task's
 * file-monitor flag, fetch the remote checksum into a temporary file, compare it with the local
 * file and its checksum, and download when that comparison set triggerPull. Each later step first
 * checks the shared RestartStatus and HttpStatus, so an error recorded earlier, here or elsewhere,
 * skips the rest. A download goes to a temporary file that is verified by checksum or byte count
 * before being renamed over the original with its checksum file.
 */
package com.prinetix.common.http;

import com.prinetix.common.FileNIO;
import com.prinetix.common.Utils;

import java.io.BufferedInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import me.tongfei.progressbar.ProgressBar;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.client.HttpClient;
import org.tinylog.Logger;

public final class RestartSequence {

    private String taskName;
    private String urlString;
    private HttpClient httpClient;
    private final String filePathname;
    private final Path filenamePath;
    private final HttpConnType httpConnType;
    private final RestartInfo restartInfo;
    private final String filePathnameAbsolute;
    private final String tmpFilenamePathAbsolute;
    /**
     * Set only by compareRemoteLocalChecksums and read by pullRemoteFile; while it stays false
     * nothing is downloaded.
     */
    private boolean triggerPull = false;

    //Note that the local sha file may be an old checksum. If the checksums differ
    //we overwrite the old checksum with a new one.
    private final Path tmpRemoteChecksumFilenamePath;
    /**
     * Checksum file beside the local copy; compared with remoteChecksum to decide whether to
     * download.
     */
    private final String localShaFilename;
    private final String tmpRemoteChecksumFilename;
    /**
     * Read from the temporary remote checksum file in pullRemoteChecksumFile; stays null if
     * neither read there takes place.
     */
    private String remoteChecksum;
    private IProgress progressCompleteCallback;
    private final RestartTask restartTaskInfo;

    /**
     * Copies the task's settings; the absolute final path joins the directory with the decoded
     * file name, while the remote URLs below append the raw filePathname and the temporary path is
     * joined without decoding.
     */
    public RestartSequence(RestartTask restartTaskInfo) {

        restartInfo = new RestartInfo();

        this.restartTaskInfo = restartTaskInfo;

        this.taskName = restartTaskInfo.getTaskName();
        this.urlString = restartTaskInfo.getUrlString();
        this.httpClient = restartTaskInfo.getHttpClient();
        this.filePathname = restartTaskInfo.getFilePathname();
        this.filenamePath = restartTaskInfo.getFilenamePath();
        this.httpConnType = restartTaskInfo.getHttpConnType();

        this.localShaFilename = restartTaskInfo.getLocalShaFilename();
        this.tmpRemoteChecksumFilename = restartTaskInfo.getTmpRemoteChecksumFilename();
        this.tmpRemoteChecksumFilenamePath = restartTaskInfo.getTmpRemoteChecksumFilenamePath();

        String dir = restartTaskInfo.getDirectory();
        this.filePathnameAbsolute = FilenameUtils.concat(dir, Utils.getDecodedString(this.filePathname));
        this.tmpFilenamePathAbsolute = FilenameUtils.concat(dir, restartTaskInfo.getTmpFilenamePath().toString());
    }

    /**
     * The order matters: pullRemoteFile reads the file-monitor flag set first, and the comparison
     * needs remoteChecksum from the checksum pull before it. Steps record failures in
     * RestartStatus rather than returning them.
     */
    public void start(IProgress progressCompleteCallback) {
        this.progressCompleteCallback = progressCompleteCallback;
        setHttpConfig();
        pullRemoteChecksumFile();
        compareRemoteLocalChecksums();
        pullRemoteFile();
    }

    private void setHttpConfig() {
        HttpConfig.getInstance().setFileMonitor(restartTaskInfo.getFileMonitor());
    }

    private void pullRemoteChecksumFile() {

        if (RestartStatus.isRestartOk()) {

            //Pull the remote checksum file contents
            String tmpRemoteChecksum = Util.getChecksumFromString(Http.getFileContent(this.urlString + this.filePathname + ".sha1"));

            //If the remote checksum file still exists we check to see if something changed remotely
            if (Files.exists(Paths.get(this.tmpRemoteChecksumFilename))) {
                // A leftover temporary checksum file that no longer matches the checksum just read
                // from the server means the partial temporary download belongs to an older remote
                // file, so both are deleted and the download starts over.
                this.remoteChecksum = Util.getLocalChecksumFromFile(this.tmpRemoteChecksumFilename);
                if (!tmpRemoteChecksum.equals(this.remoteChecksum)) {
                    FileNIO.deleteFileIfExistQuietly(tmpFilenamePathAbsolute);
                    FileNIO.deleteFileIfExistQuietly(this.tmpRemoteChecksumFilename);
                }
            }

            //Pull the checksum file and store it in our remote checksum temp location
            if (Http.pullByNative(Util.getShaUrlString(this.urlString + this.filePathname), this.tmpRemoteChecksumFilename)) {
                // Pulled into the temporary checksum location; a blank value skips the remaining
                // checks without recording an error.
                this.remoteChecksum = Util.getLocalChecksumFromFile(this.tmpRemoteChecksumFilename);
                if (StringUtils.isNotBlank(this.remoteChecksum)) {

                    //If the local checksum file is not the same as the
                    // remote checksum file we delete the file
                    String localTmpChecksum = Util.getLocalChecksumFromFile(this.tmpRemoteChecksumFilename);
                    if (!this.remoteChecksum.equals(localTmpChecksum)) {
                        FileNIO.deleteFileIfExistQuietly(tmpFilenamePathAbsolute);
                        FileNIO.deleteFileIfExistQuietly(this.tmpRemoteChecksumFilename);
                        Util.writeChecksumToFile(this.filePathname, this.tmpRemoteChecksumFilename, this.remoteChecksum);
                        // A rewritten checksum file that fails validation is deleted and a restart
                        // error recorded, which stops the compare and download steps.
                        if (!Util.isChecksumValid(tmpRemoteChecksumFilename)) {
                            FileNIO.deleteFileIfExistQuietly(tmpRemoteChecksumFilename);
                            restartInfo.setRestartStatusCode(369201);
                            restartInfo.setRestartStatusDescription(Constants.RESTART_CHECKSUM_VALIDATION_FAILED + tmpRemoteChecksumFilename);
                            RestartStatus.setRestartError(restartInfo);
                        }
                    }

                    if (RestartStatus.isRestartOk()) {


                        // A local checksum that differs from the remote one is only logged here;
                        // the local file is replaced later by renameToOriginal once a download
                        // verifies.
                        if (Files.exists(Util.getPathFilepathname(this.localShaFilename))) {
                            String localChecksum = Util.getLocalChecksumFromFile(this.localShaFilename);
                            if (!localChecksum.equals(this.remoteChecksum)) {

                                Logger.debug("We remove file only upon success " +
                                        this.filePathname);

                            }
                        }
                    }
                }
            } else {
                // A failed checksum pull records an error, so neither the compare nor the download
                // step runs.
                restartInfo.setRestartStatusCode(369202);
                restartInfo.setRestartStatusDescription(Constants.RESTART_PULL_CHECKSUM_FILE_FAILED
                        + tmpRemoteChecksumFilename);
                RestartStatus.setRestartError(restartInfo);
            }
        }
    }

    private void compareRemoteLocalChecksums() {

        // Skipped when a pull is already triggered or either status is in error; the temporary
        // checksum file is then kept.
        if (RestartStatus.isRestartOk() && HttpStatus.isHttpOk() && !triggerPull) {

            String computedChecksum = StringUtils.EMPTY;

            //A remote checksum temp file is still present next to the local file, so
            //check that the local file is good and pull it again if it is not.
            if (Files.exists(this.tmpRemoteChecksumFilenamePath) && Files.exists(this.filenamePath)) {

                //Verify the local file against the remote checksum
                if (Util.checksumVerification()) {

                    // Checksum mode: a local file whose computed checksum differs from
                    // remoteChecksum is downloaded again; computedChecksum is reused below so the
                    // file is not hashed twice.
                    computedChecksum = Util.computeChecksum(filePathnameAbsolute, tmpRemoteChecksumFilename);
                    if (!computedChecksum.equals(remoteChecksum)) {
                        triggerPull = true;
                        return;
                    }

                } else {

                    //Checksum verification is disabled so we compare file sizes
                    long contentLength = JavaHttpUtil.getContentFileLength(urlString + filePathname);

                    // Size mode compares the server's Content-Length with the local file; a
                    // mismatch records an error instead of triggering a pull, so nothing gets
                    // downloaded.
                    Logger.debug("byte check " + filePathnameAbsolute);

                    if (!Util.compareByteCount(contentLength, filePathnameAbsolute)) {
                        restartInfo.setRestartStatusCode(369205);
                        restartInfo.setRestartStatusDescription("File byte size comparison failed " + tmpRemoteChecksumFilename);
                        RestartStatus.setRestartError(restartInfo);
                    }

                }

            }

            // A missing local file is downloaded.
            if (!Files.exists(Util.getPathFilepathname(this.filePathnameAbsolute))) {
                triggerPull = true;
                return;
            }

            String localChecksum = Util.getLocalChecksumFromFile(this.localShaFilename);

            //No local checksum file exists, so compute one from the local file and store it
            if (StringUtils.isBlank(localChecksum) && !Files.exists(Paths.get(this.localShaFilename))
                    && Files.exists(Paths.get(this.filePathnameAbsolute))) {

                // With no local checksum file, one is computed from the local file and written for
                // later comparisons; for example a computed abc written here against a remote abc
                // means no download.
                if (StringUtils.isBlank(computedChecksum)) {
                    computedChecksum = Util.computeChecksum(this.filePathnameAbsolute, tmpRemoteChecksumFilename);
                }

                if (StringUtils.isNotBlank(computedChecksum)) {
                    Util.writeChecksumToFile(this.filePathname, this.localShaFilename, computedChecksum);
                    localChecksum = Util.getLocalChecksumFromFile(this.localShaFilename);
                }

            }

            // The status is checked again because the size comparison may have recorded an error;
            // a local checksum differing from the remote one triggers the download.
            if (RestartStatus.isRestartOk() && HttpStatus.isHttpOk() && !triggerPull
                    && !localChecksum.equals(this.remoteChecksum)) {
                triggerPull = true;
                return;
            }

            // Reached when no download was triggered, after a size-mode error as well; the
            // temporary checksum file is removed.
            FileNIO.deleteFileIfExistQuietly(this.tmpRemoteChecksumFilename);

        }

    }

    //In the case of a successful pull we want to ensure that we only move on success
    private void pullRemoteFile() {

        // The download path depends on the connection type and the file-monitor flag: JAVA uses
        // FastChannel with a progress bar, JETTY with monitoring runs the quiet channel, and JETTY
        // without it builds a console bar; any other type takes no branch.
        if (RestartStatus.isRestartOk() && HttpStatus.isHttpOk()) {

            if (!triggerPull) {
                Logger.debug("Checksums are the same");
            }

            if (triggerPull) {

                //If we don't have file monitoring capabilities in place and the conn type is java.
                if (httpConnType == HttpConnType.JAVA) {

                    // Connects with the full URL; its content length and stream feed FastChannel,
                    // which writes the temporary file and calls the completion lambda, and the
                    // connection is closed once progressIndicator returns.
                    HttpConnFactory fastHttp = new HttpConnFactory(urlString + filePathname)
                            .setHttpConnType(httpConnType)
                            .connect();

                    long fileLength = fastHttp.getContentLength();
                    BufferedInputStream bufferedInputStream = fastHttp.getBufferedInputStream();


                    new FastChannel().progressIndicator(taskName, fileLength, tmpFilenamePathAbsolute,
                            bufferedInputStream, (doneProgressBar, filename, doneContentLength) -> {

                                // Checksum mode compares the temporary file with the temporary
                                // remote checksum; success finishes the bar and renames both files
                                // into place, failure records an error and leaves the temporary
                                // file. In size mode a count mismatch does nothing, so the
                                // temporary file stays.
                                if (Util.checksumVerification()) {
                                    if (Util.compareChecksums(tmpFilenamePathAbsolute, tmpRemoteChecksumFilename)) {
                                        if (doneProgressBar != null) {
                                            doneProgressBar.setExtraMessage(String.valueOf(Constants.CHECKSUM_VERIFIED));
                                        }
                                        closeProgressBar(doneProgressBar, doneContentLength);
                                        renameToOriginal();
                                    } else { //TODO: Upon failure what do we do to recover?
                                        restartInfo.setRestartStatusCode(369104);
                                        restartInfo.setRestartStatusDescription(Constants.RESTART_TMP_CHECKSUM_FAILED + tmpFilenamePathAbsolute);
                                        RestartStatus.setRestartError(restartInfo);
                                    }
                                } else {
                                    if (Util.compareByteCount(doneContentLength, tmpFilenamePathAbsolute)) {
                                        if (doneProgressBar != null) {
                                            doneProgressBar.setExtraMessage(String.valueOf(Constants.BYTE_VERIFIED));
                                        }
                                        closeProgressBar(doneProgressBar, doneContentLength);
                                        renameToOriginal();
                                    }
                                }

                            }, progressCompleteCallback);

                    fastHttp.disconnect();

                } else if (HttpConfig.getInstance().getFileMonitor() && httpConnType == HttpConnType.JETTY) {

                    new AsyncFastChannel().quiet(urlString, tmpFilenamePathAbsolute,
                            httpClient, ((doneProgressBar, filename, doneContentLength) -> {

                                    // Same verification without a progress bar; only a checksum
                                    // mismatch records an error.
                                    if (Util.checksumVerification()) {
                                        if (Util.compareChecksums(tmpFilenamePathAbsolute, tmpRemoteChecksumFilename)) {
                                            renameToOriginal();
                                        } else {
                                            restartInfo.setRestartStatusCode(369208);
                                            restartInfo.setRestartStatusDescription(Constants.RESTART_TMP_CHECKSUM_FAILED + tmpFilenamePathAbsolute);
                                            RestartStatus.setRestartError(restartInfo);
                                        }
                                    } else {
                                        if (Util.compareByteCount(doneContentLength, tmpFilenamePathAbsolute)) {
                                            renameToOriginal();
                                        }
                                    }

                                }), progressCompleteCallback);

                } else if (!HttpConfig.getInstance().getFileMonitor() && httpConnType == HttpConnType.JETTY) {

                    ProgressBar progressBar;
                    long contentLength;

                    //Setting up the console progress bar is serialized across threads
                    synchronized (RestartSequence.class) {
                        // Under the class lock so concurrent sequences do not interleave the HEAD
                        // request and bar creation; the HEAD uses only the base name of
                        // filePathname, and a failed HEAD makes 0 the bar's total.
                        contentLength = JettyUtil.getContentLength(httpClient, urlString + FilenameUtils.getName(filePathname));
                        progressBar = PIndicators.
                                getProgressBarBuilder(contentLength, taskName).build();
                    }

                    new AsyncFastChannel().progressIndicator(progressBar, taskName, urlString,
                            tmpFilenamePathAbsolute, httpClient, (doneProgressBar, filename, doneContentLength) -> {

                                // This branch always builds a bar, so a null one arriving here
                                // throws NullPointerException with this message.
                                Objects.requireNonNull(doneProgressBar, "progressbar must not be null");

                                if (Util.checksumVerification()) {

                                    if (Util.compareChecksums(tmpFilenamePathAbsolute, tmpRemoteChecksumFilename)) {
                                        doneProgressBar.setExtraMessage(String.valueOf(Constants.CHECKSUM_VERIFIED));
                                        closeProgressBar(doneProgressBar, doneContentLength);
                                        renameToOriginal();
                                    } else { //TODO: Upon failure what do we do to recover?
                                        // On a checksum failure the bar is closed without being
                                        // stepped to the end.
                                        doneProgressBar.close();
                                        restartInfo.setRestartStatusCode(369204);
                                        restartInfo.setRestartStatusDescription(Constants.RESTART_TMP_CHECKSUM_FAILED + tmpFilenamePathAbsolute);
                                        RestartStatus.setRestartError(restartInfo);
                                    }

                                } else {

                                    if (Util.compareByteCount(doneContentLength, tmpFilenamePathAbsolute)) {
                                        doneProgressBar.setExtraMessage(String.valueOf(Constants.BYTE_VERIFIED));
                                        closeProgressBar(doneProgressBar, doneContentLength);
                                        renameToOriginal();
                                    } else {
                                        // A byte count mismatch closes the bar and records
                                        // nothing.
                                        doneProgressBar.close();
                                    }

                                }

                            });
                }

            }
        }
    }

    /**
     * Does nothing for a null bar or a length of 0 or less, so a completion reporting 0 bytes
     * leaves the bar open. Otherwise it steps to the downloaded count and then to the bar's max,
     * so 900 bytes counted against a max of 1000 ends the bar at 1000.
     */
    private void closeProgressBar(ProgressBar progressBar, long contentLength) {
        if (progressBar != null && contentLength > 0) {
            progressBar.stepTo(contentLength);
            progressBar.stepTo(progressBar.getMax());
            progressBar.close();
        }
    }

    /**
     * Moves the verified temporary download onto the final path, then the temporary remote
     * checksum to the checksum filename derived from that path, so the new file and its checksum
     * sit together.
     */
    private void renameToOriginal() {
        FileNIO.renameFile(this.tmpFilenamePathAbsolute, this.filePathnameAbsolute);
        FileNIO.renameFile(this.tmpRemoteChecksumFilename, Util.getShaFilename(this.filePathnameAbsolute));
    }

}

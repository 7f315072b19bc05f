/*
 * Supports the HTTP helpers of this package. It builds HttpURLConnections with timeouts and
 * headers, reads tuning values through Env with a default for each, derives temporary and checksum
 * file names, and checks a file against a sha1sum-style checksum file. A checksum file holds one
 * line: the hash, two spaces, then the file name. The extension of the checksum file is passed to
 * Utils.getChecksum to recompute the hash.
 */
package com.prinetix.common.http;

import com.prinetix.common.Env;
import com.prinetix.common.ExceptionCause;
import com.prinetix.common.FileNIO;
import com.prinetix.common.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import me.tongfei.progressbar.ProgressBar;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public final class Util {

    private Util() {
        throw new IllegalStateException(getClass().getName());
    }

    /**
     * Returns null when the URL is malformed, when opening fails, or when the connection is not
     * HTTP and the cast throws, so callers must check for null.
     */
    static HttpURLConnection getJavaConnection(String urlString) {
        try {
            return withSettings((HttpURLConnection) new URL(urlString).openConnection());
        } catch (Exception e) {
            ExceptionCause.log(e);
        }
        return null;
    }

    /**
     * The cast needs an https URL. An http URL gives a plain HttpURLConnection, the cast fails,
     * and null is returned.
     */
    static HttpsURLConnection getJavaConnection(URL url) {
        try {
            return withSettings((HttpsURLConnection) url.openConnection());
        } catch (Exception e) {
            ExceptionCause.log(e);
        }
        return null;
    }

    // The connect and read timeouts and the request headers of HttpParams
    private static <T extends HttpURLConnection> T withSettings(T httpConn) {
        // HttpURLConnection takes both timeouts in milliseconds, so the defaults below mean 10 s
        // to connect and 30 s to read.
        httpConn.setConnectTimeout(getHttpConnTimeout());
        httpConn.setReadTimeout(getHttpReadTimeout());
        // Headers are added before the connection is used, because request properties cannot be
        // set after it has connected.
        JavaHttpUtil.addRequestHeaders(httpConn, null);
        return httpConn;
    }

    static boolean basicAuthentication() {
        return HttpCred.getEnableHttpCred();
    }

    /**
     * The second argument is passed to Env.getEnvInt as the default, here 10000 milliseconds.
     */
    static int getHttpConnTimeout() {
        return Env.getEnvInt(new char[]{'V', 'F', 'Y', '_', 'H', 'T', 'T', 'P', '_', 'C', 'O', 'N', 'N', '_', 'T', 'I',
                'M', 'E', 'O', 'U', 'T'}, 10000);
    }

    static int getHttpReadTimeout() {
        return Env.getEnvInt(new char[]{'V', 'F', 'Y', '_', 'H', 'T', 'T', 'P', '_', 'R', 'E', 'A', 'D', '_', 'T', 'I',
                'M', 'E', 'O', 'U', 'T'}, 30000);
    }

    static long getHttpIdleTimeout() {
        return Env.getEnvLong(new char[]{'V', 'F', 'Y', '_', 'H', 'T', 'T', 'P', '_', 'I', 'D', 'L', 'E', '_', 'T', 'I',
                'M', 'E', 'O', 'U', 'T'}, 60000L);
    }

    static long getDnsTimeout() {
        return Env.getEnvLong(new char[]{'V', 'F', 'Y', '_', 'D', 'N', 'S', '_', 'T', 'I', 'M', 'E', 'O', 'U', 'T'}, 5000L);
    }

    static int getMaxQueuedConnections() {
        return Env.getEnvInt(new char[]{'V', 'F', 'Y', '_', 'M', 'A', 'X', '_', 'Q', 'U', 'E', 'U', 'E', 'D', '_', 'C',
                'O', 'N', 'N', 'E', 'C', 'T', 'I', 'O', 'N', 'S'}, 1024);
    }

    static int getHttpBufferSize() {
        return Env.getEnvInt(new char[]{'V', 'F', 'Y', '_', 'H', 'T', 'T', 'P', '_', 'B', 'U', 'F', 'F', 'E', 'R', '_',
                'S', 'I', 'Z', 'E'}, 65536);
    }

    static int getBufferInputstreamSize() {
        return Env.getEnvInt(new char[]{'V', 'F', 'Y', '_', 'B', 'U', 'F', 'F', 'E', 'R', '_', 'I', 'N', 'P', 'U', 'T',
                'S', 'T', 'R', 'E', 'A', 'M', '_', 'S', 'I', 'Z', 'E'}, 65536);
    }

    public static int getQuickPingTimeout() {
        return Env.getEnvInt(new char[]{'V', 'F', 'Y', '_', 'Q', 'U', 'I', 'C', 'K', '_', 'P', 'I', 'N', 'G', '_', 'T',
                'I', 'M', 'E', 'O', 'U', 'T'}, 3000);
    }

    /**
     * Passes true as the default, so checksums are verified unless the setting turns this off.
     */
    static boolean checksumVerification() {
        return Env.getEnvBool(new char[]{'V', 'F', 'Y', '_', 'C', 'H', 'E', 'C', 'K', 'S', 'U', 'M', '_', 'V', 'E', 'R',
                'I', 'F', 'I', 'C', 'A', 'T', 'I', 'O', 'N'}, true);
    }

    // The update site's root URL
    public static String getMitosisUpdateSite() {
        return Env.getEnvString(new char[]{'V', 'F', 'Y', '_', 'M', 'I', 'T', 'O', 'S', 'I', 'S', '_', 'U', 'P', 'D',
                'A', 'T', 'E', '_', 'S', 'I', 'T', 'E'}, "https://mitosis.prinetix.com");
    }

    /**
     * Prefixing '.-' also hides the name on Unix: pkg.zip becomes .-pkg.zip. Give it a bare name,
     * because dir/a.zip would become .-dir/a.zip.
     */
    static String getTmpFilename(String filename) {
        return ".-" + filename;
    }

    /**
     * pkg.zip gives .-pkg.zip.sha1, the checksum name of the temporary file.
     */
    static String getTmpShaFilename(String filename) {
        return getShaFilename(getTmpFilename(filename));
    }

    static String getShaFilename(String filePathname) {
        return filePathname + ".sha1";
    }

    static String getShaUrlString(String urlString) {
        return urlString + ".sha1";
    }

    static String addDirectorySeparator(String directory) {
        // Adds the separator only when it is missing, so /data and /data/ both give /data/.
        return directory.endsWith(File.separator) ? directory : directory + File.separator;
    }

    static Path getPathFilepathname(String filePathname) {
        return Paths.get(filePathname);
    }

    static long getFileSizeIfExist(Path filenamePath) {
        // A missing file counts as 0 bytes, the same as an empty file.
        return Files.exists(filenamePath) ? FileNIO.getFileSize(filenamePath) : 0L;
    }

    static String getMonitorFilepathname() {
        return addDirectorySeparator(HttpConfig.getInstance().getDirectory()) + Constants.MONITOR_FILE;
    }

    // The hash of a sha1sum line: "<hash>  <name>"
    static String getChecksumFromString(String text) {
        String trimmed = StringUtils.trimToEmpty(text);
        // Splits on any run of whitespace, so "ab12  pkg.zip" gives ab12, and blank or null text
        // gives "".
        return trimmed.isEmpty() ? "" : trimmed.split("\\s+")[0];
    }

    static String getLocalChecksumFromFile(String checksumFile) {
        return getChecksumFromString(FileNIO.readStringFromFile(checksumFile));
    }

    static void writeChecksumToFile(String filePathname, String checksumFile, String checksum) {
        // Replaces the checksum file's content with one line in sha1sum form, so
        // getChecksumFromString can read the hash back.
        FileNIO.writeStringToFile(Paths.get(checksumFile), checksum + "  " + FilenameUtils.getName(filePathname) + "\n");
    }

    static boolean isChecksumValid(String checksumFile) {
        // Accepts 8 to 128 hex digits, so a 40-digit SHA-1 hash passes; an empty or missing file
        // fails.
        return getLocalChecksumFromFile(checksumFile).matches("[0-9a-fA-F]{8,128}");
    }

    // The algorithm is named by the checksum file's extension
    static String computeChecksum(String filePathname, String checksumFile) {
        // For pkg.zip.sha1 the extension is sha1, so ".sha1" is passed; a null result becomes "".
        return StringUtils.defaultString(Utils.getChecksum("." + FilenameUtils.getExtension(checksumFile), filePathname));
    }

    static boolean compareChecksums(String filePathname, String checksumFile) {
        String checksum = getLocalChecksumFromFile(checksumFile);
        // A blank stored checksum fails first, so two empty values never count as a match. Case is
        // ignored because hex digits may be written in either case.
        return StringUtils.isNotBlank(checksum) && checksum.equalsIgnoreCase(computeChecksum(filePathname, checksumFile));
    }

    static boolean compareByteCount(long length, String filePathname) {
        // A missing file reads as size 0, so an expected length of 0 matches it.
        return getFileSizeIfExist(Paths.get(filePathname)) == length;
    }

    // No line of the file starts with the key
    static boolean isKeyUnique(String key, String filePathname) {
        // Matching is by prefix, so key a counts as present when any line starts with ab=1. An
        // empty file gives one empty line, which only an empty key matches.
        return Arrays.stream(FileNIO.readStringFromFile(filePathname).split("\n")).noneMatch(line -> line.startsWith(key));
    }

    /**
     * Either argument may be null: the bar is checked here, and closeQuietly ignores a null
     * stream.
     */
    static void quietlyClose(ProgressBar progressBar, BufferedInputStream bufferedInputStream) {
        if (progressBar != null) {
            progressBar.close();
        }
        IOUtils.closeQuietly(bufferedInputStream);
    }

    static void httpExceptionStatus(Exception e, HttpInfo httpInfo) {
        // The status code is a fixed value, not a server response. The exception's message becomes
        // the description before HttpStatus records the info.
        httpInfo.setHttpStatusCode(369400);
        httpInfo.setHttpStatusDescription(ExceptionUtils.getMessage(e));
        HttpStatus.setHttpStatusInfo(httpInfo);
    }
}

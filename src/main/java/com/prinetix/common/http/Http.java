/*
 * Downloads URL content to files or strings, and makes REST-style calls and reachability checks
 * over HttpURLConnection and HttpsURLConnection. pullByNative picks its path from the scheme and
 * the isPrinetix flag: http and flagged https use connections from Util.getJavaConnection, while
 * unflagged https uses URL.openStream or the channel-based pull. Small file responses, judged
 * against a size threshold read from the environment, are copied in one call, and larger ones
 * through a bounded buffer. restCall builds its connection in getConnection, sends an optional
 * body, and holds the whole response in memory. Most failures are caught and turned into status
 * records or false or empty results rather than thrown.
 */
package com.prinetix.common.http;

import com.prinetix.common.Env;
import com.prinetix.common.FileNIO;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.tinylog.Logger;

public final class Http {

    /**
     * Evaluated once when the class initializes, whereas getLargeFileSize reads the environment
     * again on each direct call.
     */
    private static final long LARGE_FILE_SIZE = getLargeFileSize();

    private Http() {
        // Throwing here keeps the static-only class from being instantiated, even through
        // reflection.
        throw new IllegalStateException(getClass().getName());
    }

    /**
     * @param urlString The URL of the download.
     * @param file The name of the file to save to.
     * @return true if downloads successfully false otherwise.
     */
    public static boolean pull(final String urlString, final String file) {
        try {
            final URL url = new URL(urlString);
            try (final ReadableByteChannel rbc = Channels.newChannel(url.openStream());
                 final FileOutputStream fos = new FileOutputStream(file)) {
                // Writing starts at file offset 0, and Long.MAX_VALUE serves as the byte limit so
                // the response length need not be known; FileOutputStream truncates any existing
                // file first.
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            }
            return true;
        } catch (final IOException ioe) {
            Logger.debug(ioe);
        }
        return false;
    }

    public static PullByResult pullByNative(final String urlString) {
        // Returns the body as a string and writes no file.
        return pullByNative(urlString, null, true);
    }

    public static boolean pullByNative(final String urlString, final String filepathname) {
        // Saves to filepathname and reduces the result to its success flag.
        final PullByResult pullByResult = pullByNative(urlString, filepathname, true);
        return pullByResult.getResult();
    }

    /**
     * With a null filepathname the body is returned through setDataAsString; otherwise it is
     * written to that file. A blank URL, a scheme other than http or https, or any exception gives
     * a false result, and exceptions are also recorded through HttpStatus.
     */
    public static PullByResult pullByNative(final String urlString, final String filepathname, boolean isPrinetix) {
        final HttpInfo httpInfo = new HttpInfo();
        final PullByResult pullByResult = new PullByResult();
        if (StringUtils.isNotBlank(urlString)) {
            // GitHub URLs are fetched with the plain stream download.
            if (urlString.startsWith("https://github.com")) {
                isPrinetix = false;
            }
            try {
                final URL url = new URL(urlString);
                // The shared basic authenticator is installed before any connection opens,
                // whenever Util reports that basic authentication is on.
                if (Util.basicAuthentication()) {
                    HttpCred.inst.setBasicAuthenticator();
                }
                if (urlString.startsWith("http://")) {
                    final HttpURLConnection httpURLConnection = Util.getJavaConnection(urlString);
                    // A null connection gives a false result with no HttpStatus record.
                    if (httpURLConnection != null) {
                        if (filepathname != null) {
                            final File file = new File(filepathname);
                            // An unknown length is -1, so such responses take the one-call copy;
                            // with the default threshold of 10000000, a 10000001-byte response
                            // takes the buffered path instead.
                            if (httpURLConnection.getContentLengthLong() <= LARGE_FILE_SIZE) {
                                // FileUtils.copyInputStreamToFile closes the input stream and
                                // creates missing parent directories.
                                FileUtils.copyInputStreamToFile(httpURLConnection.getInputStream(), file);
                                pullByResult.setResult(true);
                                return pullByResult;
                            } else {
                                try (InputStream inputStream = httpURLConnection.getInputStream()) {
                                    writeInputStreamToFile(inputStream, file);
                                    pullByResult.setResult(true);
                                    return pullByResult;
                                } finally {
                                    httpURLConnection.disconnect();
                                }
                            }
                        }
                        // Reached only when no file path was given: the whole body is read into
                        // memory as UTF-8 text.
                        try (InputStream inputStream = httpURLConnection.getInputStream()) {
                            pullByResult.setDataAsString(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
                            pullByResult.setResult(true);
                            return pullByResult;
                        } finally {
                            httpURLConnection.disconnect();
                        }
                    } else {
                        pullByResult.setResult(false);
                        return pullByResult;
                    }
                } else if (!isPrinetix && urlString.startsWith("https://")) {
                    // Unflagged https, which includes every GitHub URL, skips Util's connection
                    // setup and uses the JVM's default URL handling.
                    if (filepathname == null) {
                        try (InputStream inputStream = url.openStream()) {
                            pullByResult.setDataAsString(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
                        }
                        pullByResult.setResult(true);
                        return pullByResult;
                    }
                    // pull logs its own failures, so a false result here leaves no HttpStatus
                    // record.
                    final boolean success = pull(urlString, filepathname);
                    pullByResult.setResult(success);
                    return pullByResult;
                } else if (isPrinetix && urlString.startsWith("https://")) {
                    // Flagged https goes through Util's HttpsURLConnection, and its file and
                    // string branches follow the same pattern as the http branch above.
                    final HttpsURLConnection httpsURLConnection = Util.getJavaConnection(url);
                    if (httpsURLConnection != null) {
                        if (filepathname != null) {
                            final File file = new File(filepathname);
                            if (httpsURLConnection.getContentLengthLong() < LARGE_FILE_SIZE) {
                                FileUtils.copyInputStreamToFile(httpsURLConnection.getInputStream(), file);
                                httpsURLConnection.disconnect();
                                pullByResult.setResult(true);
                                return pullByResult;
                            } else {
                                try (InputStream inputStream = httpsURLConnection.getInputStream()) {
                                    writeInputStreamToFile(inputStream, file);
                                    pullByResult.setResult(true);
                                    return pullByResult;
                                } finally {
                                    httpsURLConnection.disconnect();
                                }
                            }
                        }
                        try (InputStream inputStream = httpsURLConnection.getInputStream()) {
                            pullByResult.setDataAsString(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
                            pullByResult.setResult(true);
                            return pullByResult;
                        } finally {
                            httpsURLConnection.disconnect();
                        }
                    } else {
                        pullByResult.setResult(false);
                        return pullByResult;
                    }
                }
            } catch (Exception e) {
                final String exception = ExceptionUtils.getMessage(e);
                httpInfo.setHttpStatusCode(369300);
                httpInfo.setHttpStatusDescription(exception);
                HttpStatus.setHttpStatusInfo(httpInfo);
            }
        }
        pullByResult.setResult(false);
        return pullByResult;
    }

    /**
     * Memory use is bounded by a buffer sized by Util.getBufferInputstreamSize, whatever the
     * response size. The output file is created or truncated, and the caller still owns and closes
     * the input stream.
     */
    private static void writeInputStreamToFile(InputStream inputStream, File file) throws IOException {
        try (OutputStream outputStream = Files.newOutputStream(file.toPath())) {
            int bufferSize = Util.getBufferInputstreamSize();
            byte[] buffer = new byte[bufferSize];
            final long bytesWritten = IOUtils.copyLarge(inputStream, outputStream, buffer);
            Logger.debug(bytesWritten);
        }
    }

    /**
     * @param timeoutInMilliseconds the http timeout in milliseconds.
     * @param urlString The URL of the REST service.
     * @param params map of type /String, String/ of http request parameters.
     * @param body This will contain the server message body.
     * @return HttpResult object.
     */
    public static HttpResult restCall(final int timeoutInMilliseconds, final String urlString,
                                      Map<String, String> params, final String body) {
        // This overload always sends PUT; any other method needs the five-argument form.
        final String requestMethod = HttpMethod.PUT.toString();
        return restCall(timeoutInMilliseconds, urlString, params, requestMethod, body);
    }

    /**
     *
     * @param timeoutInMilliseconds the REST call's http timeout in milliseconds.
     * @param urlString The full HTTP URL path.
     * @param params map of type /String, String/ of http request parameters.
     */
    public static HttpResult restCall(final int timeoutInMilliseconds, final String urlString, final Map<String, String> params) {
        // No body is sent, and params become request headers, not query parameters.
        final String requestMethod = HttpMethod.GET.toString();
        return restCall(timeoutInMilliseconds, urlString, params, requestMethod, null);
    }

    /**
     * A timeout of 0 is replaced by getRestCallTimeout. Nothing is thrown: any exception is stored
     * on the result, and the status code and description stay unset when the request fails before
     * they are read.
     */
    public static HttpResult restCall(final int timeoutInMilliseconds,
                                      final String urlString, final Map<String, String> params,
                                      final String requestMethod, final String body) {
        final HttpResult httpResult = new HttpResult();
        try {
            httpResult.setHttpUrlStringUsed(urlString);
            if (Util.basicAuthentication()) {
                HttpCred.inst.setBasicAuthenticator();
            }
            int timeout = timeoutInMilliseconds;
            if (timeout == 0) {
                timeout = getRestCallTimeout();
            }
            httpResult.setHttpTimeoutUsed(timeout);
            httpResult.setHttpMethodUsed(requestMethod);
            final URLConnection connection = getConnection(urlString, timeout, requestMethod, params, httpResult);
            // The cast holds for both accepted schemes because HttpsURLConnection extends
            // HttpURLConnection.
            final HttpURLConnection httpConnection = (HttpURLConnection) connection;
            // The body has to be written before getInputStream, because reading the response sends
            // the request and ends the output phase.
            if (body != null) {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                try (DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream())) {
                    outputStream.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The body is copied fully into memory so the connection can be closed before the
            // caller reads it; the result gets a new ByteArrayInputStream over those bytes.
            final InputStream responseStream = new BufferedInputStream(httpConnection.getInputStream());
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            IOUtils.copy(responseStream, byteArrayOutputStream);
            // The status is read after the body has been received, so this does not send the
            // request again.
            final int responseCode = httpConnection.getResponseCode();
            final String responseMessage = httpConnection.getResponseMessage();
            httpResult.setHttpStatusCode(responseCode);
            httpResult.setHttpStatusDescription(responseMessage);
            httpResult.setInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
            responseStream.close();
            httpConnection.disconnect();
        } catch (Exception e) {
            httpResult.setHttpException(e);
        }
        return httpResult;
    }

    private static URLConnection getConnection(final String urlString, final int timeout, final String requestMethod,
                                               final Map<String, String> params, final HttpResult httpResult) throws Exception {
        URLConnection connection;
        final URL url = new URL(urlString);
        // Only http: and https: prefixes are accepted; anything else throws before a connection
        // exists, and restCall stores that exception.
        if (urlString.startsWith("http:")) {
            connection = url.openConnection();
        } else if (urlString.startsWith("https:")) {
            connection = Util.getJavaConnection(url);
        } else {
            throw new Exception("Unsupported protocol");
        }
        if (params != null) {
            // Params are recorded on the result only when given, so a null map leaves the
            // used-params field unset.
            insertHttpParams(connection, params);
            httpResult.setHttpParamsUsed(params);
        }
        if (connection instanceof HttpURLConnection) {
            final HttpURLConnection httpUrlConnection = (HttpURLConnection) connection;
            // setRequestMethod throws ProtocolException for a method name the JDK does not accept,
            // and restCall catches it.
            httpUrlConnection.setRequestMethod(requestMethod);
        } else if (connection instanceof HttpsURLConnection) {
            final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
            httpsURLConnection.setRequestMethod(requestMethod);
        }
        // Output is enabled on every call, with or without a body, and the read and connect
        // timeouts get the same value.
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);
        configConnection(connection, timeout);
        return connection;
    }

    /**
     * Insert params into HTTP header.
     *
     * @param connection The connection.
     * @param params     URL params.
     */
    private static void insertHttpParams(final Object connection, final Map<String, String> params) {
        // Each entry becomes a request header; setRequestProperty replaces any earlier value for
        // the same key, and connections of other types are left untouched.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection httpUrlConnection = (HttpURLConnection) connection;
                httpUrlConnection.setRequestProperty(param.getKey(), param.getValue());
            }
            if (connection instanceof HttpsURLConnection) {
                final HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) connection;
                httpsUrlConnection.setRequestProperty(param.getKey(), param.getValue());
            }
        }
    }

    /**
     * Stream the file's contents into a String.
     *
     * @param urlString The http URL path to the target file.
     * @return  The file's data as a String.
     */
    public static String getFileContent(final String urlString) {
        // Downloads through pullByNative into a temporary file and reads it back, returning an
        // empty string on any failure, so a failed download and an empty body give the same
        // result.
        final HttpInfo httpInfo = new HttpInfo();
        try {
            // The file is created in the JVM's default temporary directory before the download
            // starts.
            final File tempFile = File.createTempFile(".-tmp", "-vzos");
            // isPrinetix is passed as true, but pullByNative still switches to the plain download
            // for GitHub URLs.
            final PullByResult pullByResult = Http.pullByNative(urlString, tempFile.getAbsolutePath(), true);
            if (pullByResult.getResult()) {
                final String fileContent = FileNIO.readStringFromFile(tempFile.toPath());
                // A failed delete is ignored, and the content is returned either way.
                if (tempFile.delete()) {
                    Logger.debug("temp file deleted " + tempFile.getAbsolutePath());
                }
                return fileContent;
            }
        } catch (Exception e) {
            final String exception = ExceptionUtils.getMessage(e);
            httpInfo.setHttpStatusCode(369299);
            httpInfo.setHttpStatusDescription(exception);
            HttpStatus.setHttpStatusInfo(httpInfo);
        }
        return "";
    }

    /**
     * Sends a HEAD request; a completed response counts as reachable only when its status is 200,
     * so redirects and errors give false.
     */
    public static boolean quickPing(final String urlString, final int timeout, boolean isPrinetix) {
        int responseCode = 0;
        final HttpInfo httpInfo = new HttpInfo();
        try {
            final URL url = new URL(urlString);
            // GitHub URLs are checked with the plain certificate validation.
            if (urlString.startsWith("https://github.com")) {
                isPrinetix = false;
            }
            if (HttpCred.getEnableHttpCred()) {
                HttpCred.inst.setBasicAuthenticator();
            }
            if (urlString.startsWith("http:")) {
                // The cast relies on the http: prefix, which makes openConnection return an
                // HttpURLConnection.
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (connection != null) {
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setRequestMethod("HEAD");
                    configConnection(connection, timeout);
                    responseCode = connection.getResponseCode();
                    connection.disconnect();
                }
            }
            // Certificate checking defaults to on, so unflagged https normally goes to
            // validSslCertificate, which uses Util's timeouts and not the timeout argument;
            // flagged https, or https with checking turned off, uses Util's connection.
            if (!isPrinetix && Http.getEnableSSLCertCheck() && urlString.startsWith("https:")) {
                responseCode = Http.validSslCertificate(urlString);
                return responseCode == HttpURLConnection.HTTP_OK;
            } else if (urlString.startsWith("https:")) {
                final HttpsURLConnection connection = Util.getJavaConnection(url);
                if (connection != null) {
                    connection.setRequestMethod("HEAD");
                    configConnection(connection, timeout);
                    responseCode = connection.getResponseCode();
                    connection.disconnect();
                }
            }
        } catch (IOException e) {
            // The IOException message is recorded through HttpStatus before the result is chosen.
            final String exception = ExceptionUtils.getMessage(e);
            httpInfo.setHttpStatusCode(369302);
            httpInfo.setHttpStatusDescription(exception);
            HttpStatus.setHttpStatusInfo(httpInfo);
            if (exception.contains("Connection timed out") || exception.contains("Connect timed out")) {
                return true;
            } else {
                Logger.error(exception);
                return true;
            }
        }
        return responseCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * Sends a HEAD request over HTTPS with the default certificate validation.
     *
     * @param httpsUrlWithFilename The HTTPS URL of the target file.
     * @return The response code, or 0 on failure.
     */
    static int validSslCertificate(final String httpsUrlWithFilename) {
        HttpsURLConnection conn;
        final URL myUrl;
        try {
            myUrl = new URL(httpsUrlWithFilename);
            // Uses whatever default SSL socket factory and hostname verifier the JVM has; a
            // handshake failure is an IOException and comes back as 0.
            conn = (HttpsURLConnection) myUrl.openConnection();
            conn.setDoOutput(true);
            conn.setAllowUserInteraction(false);
            // The timeouts come from Util, not from any caller.
            conn.setReadTimeout(Util.getHttpReadTimeout());
            conn.setConnectTimeout(Util.getHttpConnTimeout());
            conn.setRequestMethod("HEAD");
            return conn.getResponseCode();
        } catch (IOException ioe) {
            Logger.debug(ioe);
        }
        return 0;
    }

    /**
     * Set connection's parameters.
     *
     * @param connection The connection.
     * @param timeout The timeout in milliseconds.
     */
    private static void configConnection(final URLConnection connection, final int timeout) {
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
    }

    public static boolean getEnableSSLCertCheck() {
        // The environment variable name is kept as a char array and passed to Env in that form.
        final char[] ENV_ENABLE_SSLCERT_CHECK = {'V', 'F', 'Y', '_', 'E', 'N', 'A', 'B', 'L', 'E', '_', 'S', 'S', 'L',
                'C', 'E', 'R', 'T', '_', 'C', 'H', 'E', 'C', 'K'};
        // The environment is read on every call, with true as the default passed to
        // Env.getEnvBool.
        return Env.getEnvBool(ENV_ENABLE_SSLCERT_CHECK, true);
    }

    /**
     * restCall calls this only when the caller passes a timeout of 0, with
     * Constants.REST_CALL_TIMEOUT as the fallback.
     */
    public static int getRestCallTimeout() {
        final char[] ENV_RESTCALL_TIMEOUT = {'V', 'F', 'Y', '_', 'L', 'A', 'R', 'G', 'E', '_', 'F', 'I', 'L', 'E', '_',
                'S', 'I', 'Z', 'E'};
        return Env.getEnvInt(ENV_RESTCALL_TIMEOUT, Constants.REST_CALL_TIMEOUT);
    }

    /**
     * Byte threshold that separates the one-call copy from the buffered copy in pullByNative, with
     * 10000000 as the fallback.
     */
    public static long getLargeFileSize() {
        final char[] ENV_LARGE_FILE_SIZE = {'V', 'F', 'Y', '_', 'L', 'A', 'R', 'G', 'E', '_', 'F', 'I', 'L', 'E', '_',
                'S', 'I', 'Z', 'E'};
        return Env.getEnvLong(ENV_LARGE_FILE_SIZE, 10000000L);
    }
}

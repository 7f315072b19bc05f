/*
 * Wraps a Jetty HttpClient for the package's HTTP work: a GET that hands back a buffered body
 * stream, optionally resumed at a byte offset, a HEAD that reads Content-Length, start and stop
 * wrappers, client tuning and a Conscrypt-backed TLS factory. Failures are not thrown but recorded
 * through HttpStatus or RestartStatus, and the caller sees a null stream or a zero length.
 * getContentLength starts and tunes the client itself, while getInputStream does neither. Basic
 * authentication is added to the client's store on each call when Util enables it.
 */
package com.prinetix.common.http;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.security.Security;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.conscrypt.Conscrypt;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public final class JettyUtil {

    /**
     * Always throws, so the class cannot be instantiated even reflectively; every member is
     * static.
     */
    private JettyUtil() {
        throw new IllegalStateException(getClass().getName());
    }

    public static BufferedInputStream getInputStream(HttpClient httpClient, String urlString) {
        return getInputStream(httpClient, urlString, 0);
    }

    public static BufferedInputStream getInputStream(HttpClient httpClient, String urlString, long range) {

        // Holding the class lock serializes every GET made through here, including the wait for
        // response headers, so concurrent callers run one at a time.
        synchronized (JettyUtil.class) {


            HttpInfo httpInfo = new HttpInfo();

            BufferedInputStream bufferedInputStream = null;

            int httpStatusCode;

            //Add BasicAuthentication
            if (Util.basicAuthentication()) {
                // The credentials go into the shared client's authentication store, so they also
                // apply to its later requests.
                httpClient.getAuthenticationStore().addAuthentication(
                        HttpCred.inst.getAuthentication(urlString));
            }

            try {

                Request request = httpClient.newRequest(urlString)
                        .method(org.eclipse.jetty.http.HttpMethod.GET)
                        .version(HttpVersion.HTTP_1_1)
                        .timeout(Util.getHttpConnTimeout(), TimeUnit.MILLISECONDS)
                        .header(HttpHeader.ACCEPT, "text/plain;charset=utf-8")
                        .header(HttpHeader.CONNECTION, "Keep-Alive");
                // Extra headers held by the HttpParams singleton are copied onto the request
                // whenever any are set.
                if (!HttpParams.getInstance().isEmpty()) {
                    HttpParams.getInstance().getParams().forEach(request::header);
                }

                //If not full size then we set the range
                if (range > 0) {
                    // Open-ended range: for range 1000 the value is the BYTES constant followed by
                    // 1000-, asking for everything from that byte offset on, which a server that
                    // honours it answers with 206.
                    request.header(String.valueOf(Constants.RANGE),
                            String.valueOf(Constants.BYTES) + range + "-");
                }

                //Create an InputStream listener
                InputStreamResponseListener listener = new InputStreamResponseListener();

                //Send the request
                request.send(listener);

                //Wait for the response headers
                Response response =
                        listener.get(Util.getHttpConnTimeout(), TimeUnit.MILLISECONDS);

                if (response == null) {
                    return null;
                }

                //Retrieve http status code returned
                httpStatusCode = response.getStatus();

                // Only 200 and 206 yield a stream; any other status, including a 3xx when
                // redirects are off as setHttpAttributes sets them, is published through
                // HttpStatus, the body is closed quietly and null is returned.
                if (httpStatusCode != HttpURLConnection.HTTP_OK && httpStatusCode != HttpURLConnection.HTTP_PARTIAL) {
                    httpInfo.setHttpStatusCode(httpStatusCode);
                    httpInfo.setHttpStatusDescription(response.getReason());
                    HttpStatus.setHttpStatusInfo(httpInfo);
                    IOUtils.closeQuietly(listener.getInputStream());
                } else {
                    // The caller owns the returned stream and must close it; the buffer size comes
                    // from Util.
                    bufferedInputStream =
                            new BufferedInputStream(listener.getInputStream(),
                                    Util.getBufferInputstreamSize());
                }

            } catch (Exception e) {
                // A header timeout, an interrupt or a send failure all land here; the interrupt
                // flag is restored before Util records the failure in httpInfo, and null is
                // returned.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                Util.httpExceptionStatus(e, httpInfo);
            }

            return bufferedInputStream;
        }
    }

    /**
     * Sends a blocking HEAD and returns its Content-Length; any exception, including one from a
     * response without that header, records a fixed status code through HttpStatus and yields 0,
     * so 0 stands for both an empty file and a failure.
     */
    public static long getContentLength(HttpClient httpClient, String urlString) {

        HttpInfo httpInfo = new HttpInfo();

        if (!httpClient.isStarted()) {
            start(httpClient);
        }

        //Add BasicAuthentication
        if (Util.basicAuthentication()) {
            httpClient.getAuthenticationStore().addAuthentication(
                    HttpCred.inst.getAuthentication(urlString));
        }

        setAsyncHttpAttributes(httpClient);

        try {

            Response response = httpClient.newRequest(urlString)
                    .method(org.eclipse.jetty.http.HttpMethod.HEAD)
                    .version(HttpVersion.HTTP_1_1)
                    .timeout(Util.getHttpConnTimeout(), TimeUnit.MILLISECONDS)
                    .send();

            return response.getHeaders().getField(HttpHeader.CONTENT_LENGTH).getLongValue();

        } catch (Exception e) {

            String exception = ExceptionUtils.getMessage(e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            httpInfo.setHttpStatusCode(369217);
            httpInfo.setHttpStatusDescription(exception);
            HttpStatus.setHttpStatusInfo(httpInfo);
        }

        return 0;
    }

    /**
     * Start and stop record a fixed code in RestartStatus instead of throwing, so callers must
     * check that status afterwards.
     */
    public static void start(HttpClient httpClient) {

        RestartInfo restartInfo = new RestartInfo();

        try {

            httpClient.start();

        } catch (Exception e) {

            String exception = ExceptionUtils.getMessage(e);
            restartInfo.setRestartStatusCode(369215);
            restartInfo.setRestartStatusDescription(Constants.RESTART_HTTP_CLIENT_START_ERROR + exception);
            RestartStatus.setRestartError(restartInfo);
        }

    }

    public static void stop(HttpClient httpClient) {

        RestartInfo restartInfo = new RestartInfo();

        try {

            httpClient.stop();

        } catch (Exception e) {

            String exception = ExceptionUtils.getMessage(e);
            restartInfo.setRestartStatusCode(369218);
            restartInfo.setRestartStatusDescription("Jetty stop failed " + exception);
            RestartStatus.setRestartError(restartInfo);
        }

    }

    /**
     * Both variants share setHttpAttributes and differ only in the connect-blocking flag: true
     * here, false in setSyncHttpAttributes.
     */
    public static void setAsyncHttpAttributes(HttpClient httpClient) {
        httpClient.setConnectBlocking(true);
        setHttpAttributes(httpClient);
    }

    public static void setSyncHttpAttributes(HttpClient httpClient) {
        httpClient.setConnectBlocking(false);
        setHttpAttributes(httpClient);
    }

    /**
     * Redirects are turned off, so a 3xx reaches callers as a plain status; timeouts and the
     * per-destination queue limit all come from Util.
     */
    private static void setHttpAttributes(HttpClient httpClient) {
        httpClient.setTCPNoDelay(true);
        httpClient.setFollowRedirects(false);
        httpClient.setIdleTimeout(Util.getHttpIdleTimeout());
        httpClient.setConnectTimeout(Util.getHttpConnTimeout());
        httpClient.setAddressResolutionTimeout(Util.getDnsTimeout());
        httpClient.setMaxRequestsQueuedPerDestination(Util.getMaxQueuedConnections());
    }

    /**
     * Registers the Conscrypt provider once per JVM, checked by name, then builds a client factory
     * limited to TLSv1.2 with renegotiation refused, trust-all off and https hostname verification
     * on.
     */
    public static SslContextFactory sslContextFactory() {

        if (Security.getProvider("Conscrypt") == null) {
            Security.addProvider(Conscrypt.newProvider());
        }
        SslContextFactory sslContextFactory = new SslContextFactory.Client();
        sslContextFactory.setProvider("Conscrypt");
        sslContextFactory.setIncludeProtocols("TLSv1.2");
        sslContextFactory.setRenegotiationAllowed(false);
        sslContextFactory.setTrustAll(false);
        sslContextFactory.setEndpointIdentificationAlgorithm("https");

        return sslContextFactory;
    }

}

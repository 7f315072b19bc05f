/*
 * Holds shared values for the HTTP code: timeouts, method names, a connection header name, Jetty
 * error text, and header pieces kept as char arrays. It also holds message prefixes that callers
 * extend with details when they record download and restart errors.
 */
package com.prinetix.common.http;

// Static utility class and so the default constructor is
// private 
public final class Constants {

    private Constants() { 
        throw new IllegalStateException(getClass().getName());
    }

    public static final int ISALIVE_TIMEOUT_MIN = 1000;
    public static final int ISALIVE_TIMEOUT_MAX = 240000;
    public static final int REST_CALL_TIMEOUT = 10000;

    public static final String GET = "GET";

    public static final String POST = "POST";
    public static final String HEAD = "HEAD";

    public static final String MONITOR_FILE = ".monitor";
    public static final String WRITE_MONITOR_FAILED = "Write monitor entry returned an empty or null string.";

    // HTTP
    public static final String OK = "OK";
    public static final String HTTP_KEY_CONNECTION = "Connection";

    // Jetty error
    public static final String CONNECTION_TIMEOUT = "Connect Timeout";
    public static final String CONNECTION_REFUSED = "Connection refused";
    public static final String OPERATION_TIMEDOUT = "Operation timed out";
    public static final String HTTP_BAD_RESPONSE = "HTTP Bad Response >= 300";
    public static final String RANGE_NOT_SATISFIABLE = "range not satisfiable";

    public static final String CONNECTION_INTERRUPTED = "Connection was interrupted";

    public static final String MISSING_SSLCONTEXTFACTORY = "Missing SslContextFactory";
    public static final String HTTPS_PROTOCOL_REQUIRES_SSLFACTORY = "HTTPS protocol requires an SslContextFactory: ";

    /**
     * AsyncFastChannel turns RANGE into the header name, and BYTES plus the resume offset and a
     * dash into its value. An offset of 1000 therefore asks for everything from byte 1000 to the
     * end.
     */
    public static final char [] RANGE = { 'R', 'a', 'n', 'g', 'e' };
    public static final char [] BYTES = { 'b', 'y', 't', 'e', 's', '=' };
    public static final char [] BYTE_VERIFIED = { 'V', 'e', 'r', 'i', 'f', 'i', 'e', 'd'};
    public static final char [] CHECKSUM_VERIFIED = { '[', 'V', 'e', 'r', 'i', 'f', 'i', 'e', 'd', ']'};

    // Error messages

    // Error while writing file
    public static final String RESTART_FILE_NOT_FOUND = "File not found ";
    /**
     * Most restart messages end in a space because callers append a detail. AsyncFastChannel adds
     * the file path to this one and the exception to RESTART_ON_RESPONSE_CONTENT_ERROR.
     */
    public static final String RESTART_FILE_CHANNEL_ERROR = "Filechannel error ";

    public static final String RESTART_CHECKSUM_FORMAT_ERROR = "Checksum format error ";
    public static final String RESTART_FILECHANNEL_FORCE_ERROR = "Filechannel force error ";
    public static final String RESTART_ON_RESPONSE_CONTENT_ERROR = "OnResponse content error ";
    public static final String RESTART_HTTP_CLIENT_START_ERROR = "Http client failed to start";

    // Restart Reasons
    public static final String RESTART_TMP_CHECKSUM_FAILED = "Temp file checksums do not match ";
    /**
     * AsyncFastChannel records this message on its own, with no detail appended, when its latch
     * wait times out.
     */
    public static final String RESTART_TIME_ELAPSED_TRY_AGAIN = "Timed out please try again later ";
    public static final String RESTART_PULL_CHECKSUM_FILE_FAILED = "Failed to pull remote checksum file ";
    public static final String RESTART_CHECKSUM_VALIDATION_FAILED = "Remote checksum validation failed ";

}

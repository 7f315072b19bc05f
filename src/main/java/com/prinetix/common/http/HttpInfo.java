/*
 * Mutable holder pairing one status code with its description. JavaHttpUtil fills it, and
 * HttpStatus stores it and later reads back the most recent entry.
 */
package com.prinetix.common.http;

/**
 * The value object for the http status and description.
 *
 */
public class HttpInfo {
    private int httpStatusCode;
    private String httpStatusDescription;

    void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    void setHttpStatusDescription(String httpStatusDescription) {
        this.httpStatusDescription = httpStatusDescription;
    }

    int getHttpStatusCode() {
        return httpStatusCode;
    }

    String getHttpStatusDescription() {
        return httpStatusDescription;
    }
}

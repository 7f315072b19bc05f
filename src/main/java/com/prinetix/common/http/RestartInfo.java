/*
 * Mutable pair of a restart status code and description; code in this package fills one and passes
 * it to RestartStatus.setRestartError to record a failure.
 */
package com.prinetix.common.http;

public class RestartInfo {

    private int restartStatusCode;
    private String restartStatusDescription;

    void setRestartStatusCode(int restartStatusCode) {
        this.restartStatusCode = restartStatusCode;
    }

    void setRestartStatusDescription(String restartStatusDescription) {
        this.restartStatusDescription = restartStatusDescription;
    }

    int getRestartStatusCode() {
        return restartStatusCode;
    }

    String getRestartStatusDescription() {
        return restartStatusDescription;
    }

}

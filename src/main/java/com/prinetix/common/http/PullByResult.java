package com.prinetix.common.http;

/**
 * The result of a pull and, when pulled to a string, its data.
 */
public class PullByResult {
    private boolean result;
    private String dataAsString;

    void setResult(boolean result) {
        this.result = result;
    }

    public boolean getResult() {
        return result;
    }

    void setDataAsString(String dataAsString) {
        this.dataAsString = dataAsString;
    }

    public String getDataAsString() {
        return dataAsString;
    }
}

/*
 * Carries a result back over HTTP as a serializable bean: the elapsed time, an exception message
 * with its stack trace, and a payload of maps from keys to string lists. Jackson reads and writes
 * the private fields directly and skips JSON properties it does not know.
 */
package com.prinetix.common.http.pojo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class R_Transfer  implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Every field starts non-null: zero, an empty string, an empty array and an empty list. A
     * fresh or partly filled object therefore has no null parts, though the setters accept null
     * and can replace these.
     */
    private long timeLapsed = 0L;
    private String exceptionMessage = "";
    private StackTraceElement[] stackTraceElements = new StackTraceElement[0];
    /**
     * The default from Collections.emptyList is immutable, so a caller must set its own list
     * before adding entries.
     */
    private List<Map<String, List<String>>> payload = Collections.emptyList();

    public R_Transfer() { }

    public void setTimeLapsed(long timeLapsed) {
        this.timeLapsed = timeLapsed;
    }

    public long getTimeLapsed() {
        return timeLapsed;
    }

    public void setPayload(List<Map<String, List<String>>> payload) { this.payload = payload; }

    public List<Map<String, List<String>>> getPayload() {
        return payload;
    }

    public  void setStackTraceElements(StackTraceElement[] stackTraceElements) {
        this.stackTraceElements = stackTraceElements;
    }

    public StackTraceElement[] getStackTraceElements() {
        return stackTraceElements;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

}

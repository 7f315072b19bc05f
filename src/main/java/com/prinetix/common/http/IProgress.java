/*
 * Reports bytes read so far against the total file length.
 */
package com.prinetix.common.http;

public interface IProgress {
    void percentageCompleted(long totalRead, long fileTotalLength);
}

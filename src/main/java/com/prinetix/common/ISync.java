/*
 * Called with a file name, length and change type.
 */
package com.prinetix.common;

public interface ISync {

    void fireChangedFileEvent(String filename, long length, String type);
}

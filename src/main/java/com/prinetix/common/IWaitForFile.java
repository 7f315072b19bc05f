package com.prinetix.common;

/**
 * Interface that must be implemented to receive a callback once a file exists.
 *
 */
public interface IWaitForFile {

	/**
	 * Event to fire when a file exists.
	 *
	 * @param totalBytes Total number of bytes the file contains.
	 */
	void fileExistEvent(long totalBytes);
}

package com.prinetix.common;

/**
 * Callback for status messages from a shell process.
 */
public interface IShell {

	/**
	 * Updates a client with messages about the current state of a shell process.
	 *
	 * @param message Current state message.
	 */
	void updateEvent(String message);

}

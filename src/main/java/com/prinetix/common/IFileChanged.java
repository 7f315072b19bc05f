package com.prinetix.common;

/**
 * Interface that must be implemented to receive file change callbacks.
 *
 */
public interface IFileChanged {
	/**
	 * An event supplied with a file name, its total size, and the type of change made.
	 *
	 * @param fileName   Fully qualified file name along with its path (relative).
	 * @param fileSize   Total file size in bytes.
	 * @param changeType Type of change on a file (created, changed, deleted).
	 */
	void changedFileEvent(String fileName, long fileSize, String changeType);
}

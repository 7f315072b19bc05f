package com.prinetix.common;

/**
 * Interface that must be implemented to receive pulled content for the end-user.
 *
 */
public interface IPullInfo {
	/**
	 * An update with content to be processed for the end-user.
	 *
	 * @param content Content of the update.
	 */
	void updateEvent(String content);
}

/*
 * Callback for a finished transfer, given its progress bar.
 */
package com.prinetix.common.http;

import me.tongfei.progressbar.ProgressBar;

public interface ICompleted {
	   public void onDone(ProgressBar progressBar, String msg, long terminateFileLength);
}

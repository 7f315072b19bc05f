/*
 * Reports whether a service is already running by calling pgrep with the given pattern. It treats
 * the service as running only when pgrep exits with zero and returns at least one process id, and
 * it logs an info line in that case.
 */
package com.prinetix.common;

import com.prinetix.common.unix.PGrep;

import org.apache.commons.lang3.ArrayUtils;
import org.tinylog.Logger;

public final class AppInstance {

	private AppInstance() {
		throw new IllegalStateException(this.getClass().getName());
	}

	public static boolean isRunning(String serviceString, String serviceName) {

		final String SERVICE_INFO = "Service info";

		// Use pgrep to check for service
		PGrep pGrep = new PGrep().setCommandArgs(serviceString).execute();
		int exitcode = pGrep.getExitCode();

		// Any nonzero exit returns false without reading process ids.
		if (exitcode == 0) {
			// Fetch process ids only if successful
			int[] processIDs = pGrep.getProcIds();
			if (ArrayUtils.isNotEmpty(processIDs)) {
				Logger.info(Utils.logFormatter("41", SERVICE_INFO, serviceName + " is already running."));
				return true;
			}
		}
		return false;
	}
}

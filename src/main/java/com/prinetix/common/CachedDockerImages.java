package com.prinetix.common;

import java.util.Collections;
import java.util.List;

import org.tinylog.Logger;

public final class CachedDockerImages {

	private CachedDockerImages() {
		throw new IllegalStateException(this.getClass().getName());
	}

	/**
	 * Get listing from Docker, raw data
	 * REPOSITORY               TAG       IMAGE ID       CREATED      SIZE
	 * @return sorted listing lines
	 */
	public static List<String> getDockerImagesListing() {
		DockerImageCmd dockerImageCmd = new DockerImageCmd().execute();

		// Check errors
		int exitCode = dockerImageCmd.getExitCode();
		if (exitCode != 0) {
			Logger.error(dockerImageCmd.getStderr());
			Logger.error("Docker exit code {}", exitCode);
		}

		List<String> columnarData = dockerImageCmd.getList();
		Collections.sort(columnarData);

		return columnarData;
	}

}

/*
 * Rewrites fields of a peer record map in place so they serialise to stable strings. An
 * OffsetDateTime timestamp becomes an epoch-seconds string, and a location JSONObject becomes its
 * two coordinates joined by a comma. Each method also returns the value it derived.
 */
package com.prinetix.common;

import java.time.OffsetDateTime;
import java.util.HashMap;

import org.json.simple.JSONObject;

public final class BlockUtils {

	private BlockUtils() {
		throw new IllegalStateException(this.getClass().getName());
	}

	/** Get epoch from offset */
	public static long convertOffsetToEpoch(HashMap<String, Object> hmap) {
		// Stays 0 when the key is absent or its value is neither an OffsetDateTime nor a String.
		long epoch = 0;
		if (hmap.containsKey(com.prinetix.common.rdb.Constants.getFieldPeerTimestamp())) {
			Object timeStamp = hmap.get(com.prinetix.common.rdb.Constants.getFieldPeerTimestamp());
			if (timeStamp instanceof OffsetDateTime) {
				epoch = ((OffsetDateTime) hmap.get(com.prinetix.common.rdb.Constants.getFieldPeerTimestamp())).toInstant().getEpochSecond();
				hmap.put(com.prinetix.common.rdb.Constants.getFieldPeerTimestamp(), String.valueOf(epoch));
			}
			// timeStamp still holds the original object, so a value converted above is not parsed
			// again; a non-numeric string throws NumberFormatException.
			if (timeStamp instanceof String) {
				epoch = Long.parseLong((String)hmap.get(com.prinetix.common.rdb.Constants.getFieldPeerTimestamp()));
			}
		}

		return epoch;
	}

	/** Return the geodesic positional information */
	public static String[] convertGeoToCoordinates(HashMap<String, Object> hmap) {
		// Both entries stay null unless a JSONObject location was converted.
		String[] coordinates = new String[2];
		if (hmap.containsKey(com.prinetix.common.rdb.Constants.getFieldPeerLocation())) {
			Object object = hmap.get(com.prinetix.common.rdb.Constants.getFieldPeerLocation());
			if (object instanceof JSONObject) {
				coordinates = Utils.getGeoCoordinates((JSONObject) hmap.get(com.prinetix.common.rdb.Constants.getFieldPeerLocation()));
				hmap.put(com.prinetix.common.rdb.Constants.getFieldPeerLocation(), coordinates[0] + "," + coordinates[1]);
			}
		}

		return coordinates;
	}

	/**
	 * Throws NumberFormatException on non-numeric input and NullPointerException on null.
	 */
	public static Double convertGeoCoordinate(String coordinate) {
		return Double.parseDouble(coordinate);
	}
}

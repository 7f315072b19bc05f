package com.prinetix.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

/**
 * Block check sums over peer records.
 */
public final class Block {

	/**
	 * Selects what getSecureHash returns: the encrypted, encoded hash, or the plain hash for
	 * comparison.
	 */
	enum BlockType { ENCRYPT, DECRYPT }
	
	private Block() {
		throw new IllegalStateException(this.getClass().getName());
	}

	/**
	 * Compute the encrypted block check sum of a peer record
	 * @param hmap peer record
	 * @return gzipped, hex encoded, encrypted SHA3 hash
	 */
	public static String addBlockCheckSum(HashMap<String,Object> hmap) {
		// Work on a shallow clone
		HashMap<String, Object> clonedHmap = (HashMap<String, Object>) hmap.clone();

		// In place transform to get the SHA3 hash of the block without the excluded keys
		return getSecureHash(clonedHmap, BlockType.ENCRYPT);
	}

	/**
	 * Get block check sum and compute check sum from given data
	 * @param hmap peer record
	 * @return true if both check sums match
	 */
	public static boolean isBlockCheckSumSame(HashMap<String, Object> hmap) {

		// Work on a shallow clone
		HashMap<String, Object> clonedHmap = (HashMap<String, Object>) hmap.clone();

		// Reverses addBlockCheckSum: hex decode and gunzip, then decrypt, giving the plain SHA3
		// hex stored at write time.
		String extractedSecureHexHash = (String) clonedHmap.get(com.prinetix.common.rdb.Constants.getFieldPeerBcs());
		extractedSecureHexHash = ChachaCipher.decryptText(Compress.hexDecodeGnunzip(extractedSecureHexHash), EncodeType.HEX);
		// Normalised to "" so the equals call below never sees null.
		if (StringUtils.isBlank(extractedSecureHexHash)) {
			extractedSecureHexHash = "";
		}
		String secureHexHash = Block.getSecureHash(clonedHmap, BlockType.DECRYPT);

		Logger.debug(secureHexHash);
		Logger.debug(extractedSecureHexHash);

		// Compare hashes, a record without a stored check sum never matches
		return !secureHexHash.isEmpty() && extractedSecureHexHash.equals(secureHexHash);
	}


	/**
	 * Normalise the record in place and hash it
	 * @param hmap peer record
	 * @param blockType ENCRYPT or DECRYPT
	 * @return encrypted hash on ENCRYPT, decrypted stored check sum on DECRYPT, otherwise ""
	 */
	private static String getSecureHash(HashMap<String, Object> hmap, BlockType blockType) {

		// Get the extracted bcs
		String peerBcs = null;
		// The stored check sum must be read before excludeKeys removes it from the map.
		if (blockType == BlockType.DECRYPT) {
			peerBcs = (String) hmap.get(com.prinetix.common.rdb.Constants.getFieldPeerBcs());
		}

		// timestamp <- OffsetDateTime as epoch seconds
		BlockUtils.convertOffsetToEpoch(hmap);

		// location <- GeoJSON as "latitude,longitude" string
		BlockUtils.convertGeoToCoordinates(hmap);

		// Sort list and map values so the JSON output is stable
		sortedHashmap(hmap, com.prinetix.common.rdb.Constants.getFieldPeerXa());
		// The clone is shallow and lists are sorted in place, so the caller's list values end up
		// sorted too.
		sortedHashmap(hmap, com.prinetix.common.rdb.Constants.getFieldPeerVinfo());
		sortedHashmap(hmap, com.prinetix.common.rdb.Constants.getFieldPeerPubAliases());

		// Trim the map of keys that are not part of the hash
		excludeKeys(hmap);

		// Coerce to a TreeMap so the keys are sorted
		Map<String, Object> sortedMap = Utils.convertToTreeMap(hmap);

		// JSON string to hash
		String jsonString = Json.convertMapStringObject(sortedMap, false);

		// SHA3-256 as hex
		String sha3Hash = DigestUtils.sha3_256Hex(jsonString);

		// encrypted-and-encoded on ENCRYPT, Decrypt field on DECRYPT
		if (blockType == BlockType.ENCRYPT) {
			// Encrypted as hex, then gzipped and hex encoded; isBlockCheckSumSame undoes these
			// steps in reverse order.
			return Compress.hexEncodedGzip(ChachaCipher.encryptText(sha3Hash, EncodeType.HEX).getBytes());
		} else if ((blockType == BlockType.DECRYPT) && StringUtils.isNotBlank(peerBcs)) {
			return sha3Hash;
		}
		
		// Only DECRYPT with a blank stored check sum reaches here, so such a record can never
		// match.
		return "";
	}

	/**
	 * Exclude RethinkDB and check sum keys from map
	 * @param hmap peer record
	 */
	private static void excludeKeys(HashMap<String, Object> hmap) {

		// RethinkDB operation keys
		hmap.remove(com.prinetix.common.rdb.Constants.getRdbCommit());
		hmap.remove(com.prinetix.common.rdb.Constants.getRdbDelete());
		hmap.remove(com.prinetix.common.rdb.Constants.getRdbUpdate());
		hmap.remove(com.prinetix.common.rdb.Constants.getRdbAddModify());

		// More special cases, these should not be in SHA3. Remove block status, bcs and Xb
		hmap.remove(com.prinetix.common.rdb.Constants.getFieldPeerBlockStatus());
		// The check sum field holds the hash itself, so it cannot be part of the hashed input.
		hmap.remove(com.prinetix.common.rdb.Constants.getFieldPeerBcs());
		hmap.remove(com.prinetix.common.rdb.Constants.getFieldPeerXb());
	}
	
	// Sort a list value, or replace a map value by a TreeMap
	private static void sortedHashmap(HashMap<String, Object> hmap, String key) {

		// Sort hmap
		if (MapUtils.isNotEmpty(hmap) && hmap.containsKey(key)) {

			// Get the value so we can determine the type
			Object object = hmap.get(key);


			// Only ArrayList and HashMap values are normalised; other value types are hashed as
			// they are.
			if (object instanceof ArrayList) {
				// A list starting with "none" is left as it is
				if (!((ArrayList) object).isEmpty() && ((ArrayList) object).get(0).equals("none")) {
					return;
				}
				// Elements are cast to String; mixed element types make the sort throw
				// ClassCastException.
				Collections.sort((List<String>) object);
				hmap.remove(key);
				hmap.put(key, object);
			} else {
				// Maps are replaced by sorted TreeMaps
				if (object instanceof HashMap) {
					// Only a HashMap is converted; other Map types keep their own key order.
					TreeMap<String, Object> treeMap = new TreeMap<>((HashMap) hmap.get(key));
					hmap.remove(key);
					hmap.put(key, treeMap);
				}
			}
		}
	}
}

/*
 * Holds a string map obtained from TCache after doDecrypt, loaded either from a cache file or from
 * an encoded string, and answers lookups of three fixed keys; the shared instance keeps whichever
 * map was loaded last.
 */
package com.prinetix.common;

import java.io.File;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.tinylog.Logger;

/*
 * Reads encrypted, cached system information (base board and processor identifiers).
 */

public final class SystemInfo
{
	private Map<String, String> mapSystemInfo;
	
	public static SystemInfo getInstance()
	{
		return Singleton.instance;
	}

	private static class Singleton
	{
		private static final SystemInfo instance = new SystemInfo();
	}
	
	public SystemInfo readCacheFile(final String filename)
	{
		// A missing file only logs an error and keeps any map loaded before.
		if (new File(filename).exists())
		{
			final TCache cache = new TCache().setFilename(filename).readObjBytesFromFile().doDecrypt();
			mapSystemInfo = (Map<String, String>)cache.getObjBytes();				
		}
		else
		{
			Logger.error("Could not find file " + filename);
		}
		
		return this;
	}
	
	public SystemInfo decode(final String encoded)
	{
		final TCache cache = new TCache().setBytes(TCache.decodeBytes(encoded)).doDecrypt();
		mapSystemInfo = (Map<String, String>)cache.getObjBytes();

		return this;
	}
	
	public String getManufacturer()
	{
		return getValue("bb.manufacturer");
	}
	
	public String getSerialNumber()
	{
		return getValue("bb.serialnumber");
	}
	
	public String getProcessorID()
	{
		return getValue("cp.processorid");
	}
	
	/**
	 * Returns the empty string when no map has been loaded or it is empty, and whatever get
	 * returns, possibly null, when the key is absent.
	 */
	private String getValue(final String key)
	{
		if (MapUtils.isNotEmpty(mapSystemInfo))
		{
			return mapSystemInfo.get(key);
		}
		return "";
	}
}

/*
 * Units of file size from bytes to petabytes, each with a readable label.
 */
package com.prinetix.common;

public enum FileSizeType
{
	B("bytes"),
	KB("Kilo Bytes"),
	MB("Mega Bytes"),
	GB("Giga Bytes"),
	TB("Tera Bytes"),
	PB("Peta Bytes");

	public final String filesizetype;

	FileSizeType(String filesizetype)
	{
		this.filesizetype = filesizetype;
	}
}

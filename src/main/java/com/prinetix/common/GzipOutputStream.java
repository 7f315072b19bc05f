package com.prinetix.common;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Customized {@link GZIPOutputStream} which allows setting the compression level of the gzip output stream.
 *
 */
public class GzipOutputStream extends GZIPOutputStream {
	public GzipOutputStream(OutputStream os, int byteArraySize) throws IOException {
		super(os, byteArraySize);
	}

	public GzipOutputStream(OutputStream os) throws IOException {
		super(os);
	}

	/**
	 * Sets the level on the inherited deflater and returns this, so it can be chained onto the
	 * constructor.
	 */
	public GzipOutputStream setLevel(int level) {
		def.setLevel(level);
		return this;
	}
}

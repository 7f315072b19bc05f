package com.prinetix.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * <b>Performs channel io operation.</b>
 *
 * <p>
 * Copies data from a source to a destination through a direct byte buffer of
 * the given size.
 * </p>
 *
 */
public final class ChannelUtil {

	private ChannelUtil() {
		throw new IllegalStateException(this.getClass().getName());
	}

	/**
	 * Copy the contents of the given InputStream to the given OutputStream. Closes both streams when done.
	 *
	 * @param src            The source.
	 * @param dest           The destination.
	 * @param chunkSize      Size of the copy buffer in bytes.
	 *
	 * @throws IOException   Signals that an I/O exception has occurred.
	 *
	 */
	public static void fastStreamCopy(InputStream src, OutputStream dest, int chunkSize) throws IOException {
		try (ReadableByteChannel rbc = Channels.newChannel(src); //
				WritableByteChannel wbc = Channels.newChannel(dest)) {
			fastChannelCopy(rbc, wbc, chunkSize);
		}
	}

	/**
	 * Leaves both channels open; the caller owns them. chunkSize sets the direct buffer's
	 * capacity, and a negative value throws.
	 */
	public static void fastChannelCopy(ReadableByteChannel src, WritableByteChannel dest, int chunkSize) throws IOException {
		final ByteBuffer buffer = ByteBuffer.allocateDirect(chunkSize);
		while (src.read(buffer) != -1) {
			buffer.flip();
			dest.write(buffer);
			// compact keeps the bytes a partial write left behind and places them ahead of the
			// next read.
			buffer.compact();
		}
		// After end of stream, drain whatever the last writes left in the buffer.
		buffer.flip();
		while (buffer.hasRemaining()) {
			dest.write(buffer);
		}
	}
}

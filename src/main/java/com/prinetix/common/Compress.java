/*
 * Compresses and expands data. gzip and gunzip each work on files or byte arrays, the hex methods
 * chain gzip with hex encoding to carry data as text, and deflate and inflate run raw Deflater and
 * Inflater loops. The stream methods copy in small chunks, log any IOException through
 * ExceptionCause.log, and then return null or simply return instead of throwing. The file methods
 * delete the source only after a run without exceptions that leaves the destination present. Only
 * inflate throws a checked exception, for truncated or dictionary-needing input.
 */
package com.prinetix.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class Compress {

    /**
     * Chunk size of the copy loops: each read moves at most 8 bytes, so a 1 MiB file takes about
     * 131072 reads.
     */
    private static final int BYTE_BUFFER = 8;
    /**
     * 64 KiB, used as the output buffer size for files and as the cap on the gzip stream buffer
     * for arrays.
     */
    private static final int BUFFER_SIZE = 65536;

    /**
     * Compresses a file with a gzip stream at best compression into a buffered output file.
     */
    public static void gzip(final File src, final File dst, boolean deleteSrc) {
        byte[] buffer = new byte[BYTE_BUFFER];

        // setLevel is chained inside the resource declaration, so it returns the stream that
        // try-with-resources then closes.
        try (InputStream inputStream = Files.newInputStream(src.toPath());
             GZIPOutputStream gzipOutputStream = new GzipOutputStream(
                     new BufferedOutputStream(Files.newOutputStream(dst.toPath()),
                             BUFFER_SIZE)).setLevel(Deflater.BEST_COMPRESSION)) {
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                gzipOutputStream.write(buffer, 0, len);
            }

            inputStream.close();
            // finish writes the gzip trailer before the streams are closed.
            gzipOutputStream.finish();
        } catch (IOException e) {
            ExceptionCause.log(e);
            return;
        }

        /* Validate */
        if (deleteSrc && dst.exists()) {
            FileNIO.deleteFileIfExistQuietly(src.toPath());
        }
    }

    /**
     * Uses a byte array output stream and compresses it using a gzip stream.
     */
    public static byte[] gzip(byte[] byteArrayBuffer) {
        // Output capacity starts at the input length, and the gzip buffer is the input length
        // capped at 64 KiB, so a 100-byte array uses a 100-byte buffer.
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(byteArrayBuffer.length);
             GZIPOutputStream gzipOutputStream = new GzipOutputStream(byteArrayOutputStream,
                     Math.min(BUFFER_SIZE, byteArrayBuffer.length)).setLevel(Deflater.BEST_COMPRESSION)) {
            gzipOutputStream.write(byteArrayBuffer, 0, byteArrayBuffer.length);
            gzipOutputStream.finish();
            gzipOutputStream.close();

            // Read after finish and close so the trailer bytes are included.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            ExceptionCause.log(e);
        }

        // Reached only after an IOException was logged.
        return null;
    }

    /**
     * Decompressing a file using {@link java.util.zip.GZIPInputStream} and saves it to the
     * output stream.
     * @param src - Gzip file path.
     * @param dst - Uncompressed file path.
     */
    public static void gunzip(final File src, final File dst, boolean deleteSrc) {
        byte[] byteArrayBuffer = new byte[BYTE_BUFFER];

        // CREATE_NEW turns an existing destination into an IOException, which is logged; the
        // method then returns and leaves the source in place.
        try (OutputStream outputStream = Files.newOutputStream(dst.toPath(), StandardOpenOption.CREATE_NEW);
             GZIPInputStream gzipInputStream = new GZIPInputStream(new BufferedInputStream(
                     Files.newInputStream(src.toPath())))) {
            int len;
            while ((len = gzipInputStream.read(byteArrayBuffer)) > 0) {
                outputStream.write(byteArrayBuffer, 0, len);
            }
        } catch (IOException e) {
            ExceptionCause.log(e);
            return;
        }

        /* Validate */
        if (deleteSrc && dst.exists()) {
            FileNIO.deleteFileIfExistQuietly(src.toPath());
        }
    }

    /**
     * Decompresses the bytes using {@link GZIPInputStream} into a byte array output stream.
     */
    public static byte[] gunzip(byte[] byteArrayBuffer) {
        // The chunk holds at most 8 bytes and is smaller only for inputs shorter than 8 bytes.
        byte[] buffer = new byte [Math.min(BYTE_BUFFER, byteArrayBuffer.length)];

        // Capacity starts at twice the compressed length as a first guess and grows beyond it when
        // needed.
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
                byteArrayBuffer.length * 2); GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream
                (byteArrayBuffer), Math.min(BUFFER_SIZE, byteArrayBuffer.length))) {
            int len;
            while ((len = in.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, len);
            }

            in.close();
            byteArrayOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            ExceptionCause.log(e);
        }

        return null;
    }

    /**
     * Gzips the bytes and hex-encodes the result.
     */
    public static String hexEncodedGzip(byte[] bytes) {
        // Null or empty input yields an empty string; a null from gzip becomes a
        // NullPointerException through requireNonNull.
        if (ArrayUtils.isNotEmpty(bytes)) {
            return new String(Hex.encodeHex(Objects.requireNonNull(gzip(bytes))));
        }

        return "";
    }

    /**
     * Hex-decodes and gunzips into a UTF-8 string.
     */
    public static String hexDecodeGnunzip(String hexEncoded) {
        // Blank input yields an empty string. A hex decoding error or a null from gunzip is
        // caught, logged and also gives an empty string. Output bytes are read as UTF-8.
        if (StringUtils.isNotBlank(hexEncoded)) {
            try {
                return new String(Objects.requireNonNull (gunzip(Hex.decodeHex (hexEncoded))), StandardCharsets.UTF_8);
            } catch (Exception e) {
                ExceptionCause.log(e);
            }
        }

        return "";
    }

    /**
     * Produces zlib-wrapped output at the given level, collected in bufSize chunks until the
     * deflater reports finished; a 10-byte result with bufSize 4 arrives as chunks of 4, 4 and 2.
     */
    public static byte[] deflate(byte[] input, int level, int bufSize) {
        Deflater deflater = new Deflater(level);
        deflater.setInput(input);
        deflater.finish();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[bufSize];
        while (!deflater.finished()) {
            int compressedSize = deflater.deflate(buffer);
            outputStream.write(buffer, 0, compressedSize);
        }
        // Frees the native zlib state instead of leaving it for garbage collection.
        deflater.end();

        return outputStream.toByteArray();
    }

    /**
     * Expects zlib-wrapped input such as deflate produces; corrupt bytes make inflate itself throw
     * DataFormatException.
     */
    public static byte[] inflate(byte[] input, int bufSize) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(input);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[bufSize];
        while (!inflater.finished()) {
            int decompressedSize = inflater.inflate(buffer);
            // Zero bytes while unfinished and needing input means the data ended early, for
            // example a stream cut in half; without this check the loop would spin forever.
            if (decompressedSize == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                inflater.end();
                throw new DataFormatException("Truncated or dictionary-requiring deflate data");
            }
            outputStream.write(buffer, 0, decompressedSize);
        }
        inflater.end();

        return outputStream.toByteArray();
    }

}

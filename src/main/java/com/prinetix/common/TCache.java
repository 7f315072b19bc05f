/*
 * Holds one byte buffer that a caller moves through chained steps: FST serialization, gzip
 * compression, encryption through LoadSodium, and writing to a cache file, with the reverse steps
 * for reading it back. Every instance step returns this, so the order of calls is the pipeline.
 * Decoding runs the opposite order of encoding, e.g. setBytes, doCompress, doEncrypt,
 * writeBytesToFile, then readBytesFromFile, doDecrypt, doDecompress, getObjBytes. Most steps do
 * nothing when libsodium failed to load or the buffer is empty, and then leave bytes unchanged.
 * The static helpers give Base64 and one-shot FST conversion without touching instance state.
 */
package com.prinetix.common;

import com.prinetix.common.crypto.LoadSodium;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.nustaq.serialization.FSTConfiguration;
import org.tinylog.Logger;

/**
 * <h1>TCache</h1>
 * Serializes, compresses and encrypts data and stores it in a cache file, and reverses those steps on read.
 */
public final class TCache {
    private File             cacheFilename;
    private LoadSodium       loadSodium;
    /**
     * Working buffer shared by every step. It starts empty and becomes null after clear, and the
     * isNotEmpty guards treat null as empty.
     */
    private byte[]           bytes                  = new byte[0];
    /**
     * Each thread gets its own FST configuration, created lazily on that thread's first get.
     */
    private final ThreadLocal<FSTConfiguration> threadLocal =
            ThreadLocal.withInitial(FSTConfiguration::createDefaultConfiguration);


    /**
     * On load failure loadSodium is set to null. That null switches off encryption, and also
     * compression, serialization and most file steps for this instance.
     */
    public TCache() {
        this.loadSodium = new LoadSodium();
        if (!this.loadSodium.load()) {
            Logger.error("Libsodium failed to load.");
            this.loadSodium = null;
        }
    }


    public TCache doEncrypt() {
        if (ArrayUtils.isNotEmpty(this.bytes) && this.loadSodium != null) {
            this.bytes = this.loadSodium.encrypt(this.bytes);
        }
        return this;
    }

    public TCache doDecrypt() {
        if (ArrayUtils.isNotEmpty(this.bytes) && this.loadSodium != null) {
            this.bytes = this.loadSodium.decrypt(this.bytes);
        }
        return this;
    }

    public TCache doCompress() {
        // Skipped when libsodium is not loaded, even though gzip itself does not use it.
        if (ArrayUtils.isNotEmpty(this.bytes) && this.loadSodium != null) {
            // gzip with the highest compression level
            try (ByteArrayOutputStream baos      = new ByteArrayOutputStream();
                 GZIPOutputStream      gos       = new GZIPOutputStream(baos) {
                     {
                         // Set in the anonymous subclass's initializer, so the protected Deflater
                         // field def gets level 9 before any write.
                         def.setLevel(9);
                     }
                 }
            ) {
                gos.write(this.bytes);
                // finish writes the remaining compressed data and the gzip trailer before the
                // buffer is copied out.
                gos.finish();
                gos.flush();
                this.bytes = baos.toByteArray();
            } catch (IOException e) {
                // On failure the buffer keeps its previous content.
                ExceptionCause.log(e);
            }
        }
        return this;
    }

    public TCache doDecompress() {
        if (ArrayUtils.isNotEmpty(this.bytes) && this.loadSodium != null) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 GZIPInputStream       gis  = new GZIPInputStream(new ByteArrayInputStream(this.bytes))
            ) {
                // Any exception, including a buffer that is not gzip data, is logged and leaves
                // bytes unchanged.
                IOUtils.copy(gis, baos);
                this.bytes = baos.toByteArray();
            } catch (Exception e) {
                ExceptionCause.log(e);
            }
        }
        return this;
    }

    public TCache setFilename(final String cacheFilename) {
        this.cacheFilename = new File(cacheFilename);
        return this;
    }

    /**
     * A byte[] is stored as is with no serialization, and any other object goes through this
     * thread's FST configuration. Nothing is stored when libsodium is not loaded.
     */
    public TCache setBytes(final Object object) {
         if (this.loadSodium != null) {
             if (object instanceof byte[]) {
                 this.bytes        = (byte[]) object;
             } else {
                 this.bytes        = this.threadLocal.get().asByteArray(object);
             }
        }
        return this;
    }

    /**
     * Returns nothing, unlike writeBytesToFile, so it ends a chain.
     */
    public void writeObjBytesToFile() {
        if (ArrayUtils.isNotEmpty(this.bytes) && this.loadSodium != null) {
            FileNIO.writeBytesToTruncateFile(this.cacheFilename.toPath(), this.bytes);
        }
    }

    public TCache readObjBytesFromFile() {
        if (this.loadSodium != null) {
            this.bytes = FileNIO.readBytesFromFile(this.cacheFilename.toPath());
        }
        return this;
    }

    public TCache writeBytesToFile() {
        if (ArrayUtils.isNotEmpty(this.bytes) && this.loadSodium != null) {
            FileNIO.writeBytesToTruncateFile(this.cacheFilename.toPath(), Objects.requireNonNull(this.bytes));
        }
        return this;
    }

    /**
     * Unlike readObjBytesFromFile, this reads even when libsodium did not load. setFilename must
     * be called first, or toPath is called on null.
     */
    public TCache readBytesFromFile() {
        this.bytes = FileNIO.readBytesFromFile(this.cacheFilename.toPath());
        return this;
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    /**
     * Returns null when the buffer is empty or libsodium is not loaded.
     */
    public Object getObjBytes() {
        if (ArrayUtils.isNotEmpty(this.bytes) && this.loadSodium != null) {
            return this.threadLocal.get().asObject(this.bytes);
        }
        return null;
    }

    /**
     * Removes only the calling thread's FST configuration; other threads keep theirs.
     */
    public void clear() {
        this.bytes = null;
        this.threadLocal.remove();
    }

    /**
     * Null or empty input gives an empty string, and decodeBytes maps a blank string back to an
     * empty array.
     */
    public static String encodeBytes(final byte[] bytes) {
        if (ArrayUtils.isNotEmpty(bytes)) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        return "";
    }

    public static byte[] decodeBytes(final String s) {
        if (StringUtils.isNotBlank(s)) {
            return Base64.getDecoder().decode(s);
        }
        return new byte[0];
    }

    /**
     * Creates a throwaway ThreadLocal on every call, so each call gets a fresh FST configuration
     * and removes it afterwards. Null input gives an empty array.
     */
    public static byte[] serialize(final Object object) {
        if (object != null) {
            ThreadLocal<FSTConfiguration> threadLocal =
                           ThreadLocal.withInitial(FSTConfiguration::createDefaultConfiguration);
            byte[] bytes = threadLocal.get().asByteArray(object);
            threadLocal.remove();
            return bytes;
        }
        return new byte[0];
    }

    /**
     * Mirror of serialize: a null or empty array gives null.
     */
    public static Object deserialize(final byte[] bytes) {
        if (ArrayUtils.isNotEmpty(bytes)) {
            ThreadLocal<FSTConfiguration> threadLocal =
                    ThreadLocal.withInitial(FSTConfiguration::createDefaultConfiguration);
           Object object = threadLocal.get().asObject(bytes);
           threadLocal.remove();
           return object;
        }
        return null;
    }

    public boolean isLibsodiumLoaded() {
        return this.loadSodium != null;
    }

}

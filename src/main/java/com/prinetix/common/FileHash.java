/*
 * Computes a file checksum as a string, using the algorithm named by each constant. checksum
 * routes CRC32 to fastCrc32, which reads the file through a memory-mapped buffer and returns the
 * CRC value in decimal. Every other constant goes to commons-codec DigestUtils, which returns hex.
 * A missing file or an IOException yields an empty string instead of an exception. Buffer sizes
 * come from environment variables read via Env.
 */
package com.prinetix.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public enum FileHash
{
    MD5("MD5"),
    SHA1("SHA1"),
    CRC32("CRC32"),
    SHA256("SHA-256"),
    SHA512("SHA-512");

    /**
     * Algorithm name handed to DigestUtils; the SHA256 and SHA512 constants carry the hyphenated
     * names.
     */
    private final String name;

    FileHash(final String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Synchronized on the enum constant, so concurrent calls with the same algorithm run one at a
     * time while different algorithms can run in parallel. CRC32 is not a MessageDigest algorithm,
     * so it is routed away before DigestUtils is created.
     */
    public synchronized String checksum(final File inputFile)
    {
        if (inputFile.exists()) {
            try {
                if (this.getName().equals("CRC32")) {
                    return fastCrc32(inputFile.getAbsoluteFile());
                }

                final DigestUtils digestUtils = new DigestUtils(this.getName());
                if (!(inputFile.exists())) {
                    return "";
                }

                String digest = digestUtils.digestAsHex(inputFile);
                if (StringUtils.isBlank(digest)) {
                    return "";
                }

                return digest;
            }
            catch (IOException e) {
                ExceptionCause.log(e);
            }
            return "";
        }
        return "";
    }

    /**
     * Streams the file through a buffer of getFileHashBufferSize bytes into the digest, then
     * formats each digest byte as two hex digits. Adding 0x100 forces a three-digit string that
     * substring(1) trims, so byte 0x0a gives 10a and then 0a, keeping the leading zero.
     */
    private String checksum(final MessageDigest digest, final File file) {
        final byte[] byteArray = new byte[getFileHashBufferSize()];
        String result;

        try (InputStream is = Files.newInputStream(file.toPath())) {
            int bytesCount;
            while ((bytesCount = is.read(byteArray)) != -1) {
                digest.update(byteArray, 0, bytesCount);
            }
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();

            for (byte aByte : bytes) {
                sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
            }
            result = sb.toString();
        }
        catch (IOException e) {
            ExceptionCause.log(e);
            result = "";
        }

        return result;
    }

    private String fastCrc32(File file) {
        // The environment value counts kilobytes, so the default 16 gives a chunk of 16,384 bytes.
        int SIZE = getCrc32BlockSize() * 1024;
        CRC32 crc = new CRC32();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] b = new byte[SIZE];
            FileChannel ch = in.getChannel();
            int length = (int) ch.size();
            // The whole file is mapped read-only and copied out in chunks of at most SIZE bytes. A
            // 40,000-byte file with the default size updates the CRC with 16,384, 16,384 and 7,232
            // bytes.
            MappedByteBuffer mb = ch.map(FileChannel.MapMode.READ_ONLY, 0, length);
            while (mb.hasRemaining()) {
                int nGet = Math.min(mb.remaining(), SIZE);
                mb.get(b, 0, nGet);
                crc.update(b, 0, nGet);
            }
        }
        catch (IOException e) {
            ExceptionCause.log(e);
            return "";
        }

        // getValue holds the unsigned 32-bit CRC in a long, which is printed in decimal rather
        // than hex.
        return Long.toString(crc.getValue());
    }

    private static int getCrc32BlockSize() {
        // 16 KB default
        int CRC32_BLOCK_SIZE = 16;
        final char[] ENV_CRC32_BLOCK_SIZE = { 'C', 'R', 'C', '3', '2', '_', 'B', 'L', 'O', 'C', 'K', '_', 'S', 'I', 'Z',
                'E' };

        return Env.getEnvInt(ENV_CRC32_BLOCK_SIZE, CRC32_BLOCK_SIZE);
    }

    /**
     * Defaults to 1,024; unlike the CRC block size, this value is used directly as a byte count.
     */
    private static int getFileHashBufferSize() {
        int FILE_HASH_BUFFER_SIZE = 1024;
        final char[] ENV_FILE_HASH_BUFFER_SIZE =
                { 'F', 'I', 'L', 'E', '_', 'H', 'A', 'S', 'H', '_', 'B', 'U', 'F', 'F', 'E', 'R', '_', 'S', 'I', 'Z', 'E' };

        return Env.getEnvInt(ENV_FILE_HASH_BUFFER_SIZE, FILE_HASH_BUFFER_SIZE);
    }


}

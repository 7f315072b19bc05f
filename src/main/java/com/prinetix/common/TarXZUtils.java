/*
 * Extracts a .tar.xz archive in two passes. decompress streams the xz file into a sibling .tar
 * file, then untar unpacks that tar into the target directory with jarchivelib. doWork runs them
 * in that order, stops at the first failure, and reports the outcome as a boolean instead of
 * throwing. The intermediate tar file is left on disk.
 */
package com.prinetix.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;
import org.tinylog.Logger;

public class TarXZUtils {
    private String                tarOutputFilename;
    private final String          targetDirectory;
    private final String          tarXZFilePathname;
    private static final String   TAR          = "tar";
    private static final String   XZ_EXT       = ".xz";

    public TarXZUtils(final String tarXZFilePathname, final String targetDirectory)  {
        this.targetDirectory            = targetDirectory;
        this.tarXZFilePathname          = tarXZFilePathname;
    }

    public boolean doWork() {
        if (!decompress()) {
            return false;
        }
        return untar();
    }

    private boolean decompress() {
        int bufferSize = getTarXZBufferSize();
        // Names without .xz are rejected before any file is opened.
        if (!this.tarXZFilePathname.endsWith(XZ_EXT)) {
            Logger.error("Filename must endwith .xz extension");
            return false;
        }
        // Drops the .xz suffix to name the tar output, e.g. /tmp/pkg.tar.xz becomes /tmp/pkg.tar.
        // Any existing file at that path is overwritten.
        this.tarOutputFilename = this.tarXZFilePathname.substring(0, this.tarXZFilePathname.length() - XZ_EXT.length());
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(Files.newInputStream(Paths.get(this.tarXZFilePathname)))) {
            try (OutputStream outputStream = Files.newOutputStream(Paths.get(this.tarOutputFilename))) {
                try (XZCompressorInputStream xzInputStream = new XZCompressorInputStream(bufferedInputStream)) {
                    final byte[] buffer = new byte[bufferSize];
                    int n = 0;
                    // Copies in chunks of bufferSize until read returns -1 at end of stream.
                    while (-1 != (n = xzInputStream.read(buffer))) {
                        outputStream.write(buffer, 0, n);
                    }
                    return true;
                }
            }
        } catch (IOException e) {
            String exception = ExceptionUtils.getMessage(e);
            // Input that is not xz data returns false without logging; other I/O errors are logged
            // first.
            if (exception.contains("Input is not in the XZ format")) {
                return false;
            }
            Logger.error(exception);
            return false;
        }
    }

    private boolean untar() {
        try {
            Archiver archiver = ArchiverFactory.createArchiver(TAR);
            archiver.extract(new File(this.tarOutputFilename), new File(this.targetDirectory));
            return true;
        } catch (IOException e) {
            String exception = ExceptionUtils.getMessage(e);
            // A file that is not a recognized archive likewise returns false without logging.
            if (exception.contains("No Archiver found for the stream signature")) {
                return false;
            }
            Logger.error(exception);
            return false;
        }
    }

    /**
     * The buffer defaults to 32768 bytes. The variable name and that default are handed to
     * Env.getEnvInt.
     */
    public static int getTarXZBufferSize() {
        int VFY_TARXZ_BUFFER_SIZE = 32_768;
        char[] ENV_VFY_TARXZ_BUFFER_SIZE = { 'V', 'F', 'Y', '_', 'T', 'A', 'R', 'X', 'Z', '_', 'B', 'U', 'F', 'F', 'E', 'R', '_', 'S', 'I', 'Z', 'E' };
        return Env.getEnvInt(ENV_VFY_TARXZ_BUFFER_SIZE, VFY_TARXZ_BUFFER_SIZE);
    }

}

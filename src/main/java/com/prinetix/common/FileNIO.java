/*
 * Wraps java.nio file operations so that an IOException is logged through ExceptionCause.log and
 * not thrown. A caller sees a failure only as a fallback result: 0 for a size, or an empty array
 * or string for a read. Both string writers encode UTF-8 and end in one private write, which
 * always adds CREATE and WRITE and takes APPEND or TRUNCATE_EXISTING as the mode.
 */
package com.prinetix.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

//
// File helpers on java.nio; failures are logged.
//
public final class FileNIO {

    private FileNIO() {
        throw new IllegalStateException(this.getClass().getName());
    }

    public static void deleteFileIfExistQuietly(Path path) {
        try {
            // A null path is skipped. The String overload never reaches this check with null,
            // because Paths.get throws first.
            if (path != null) {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            ExceptionCause.log(e);
        }
    }

    public static void deleteFileIfExistQuietly(String filename) {
        deleteFileIfExistQuietly(Paths.get(filename));
    }

    public static void createDirectory(String directory) {
        try {
            // createDirectories also makes any missing parents and does nothing when the directory
            // already exists.
            Files.createDirectories(Paths.get(directory));
        } catch (IOException e) {
            ExceptionCause.log(e);
        }
    }

    public static long getFileSize(Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            ExceptionCause.log(e);
            // An empty file also has size 0, so this value alone does not tell a failure from an
            // empty file.
            return 0L;
        }
    }

    public static String readStringFromFile(Path path) {
        // A missing or unreadable file reads as the empty string, because readBytesFromFile
        // returns an empty array in both cases.
        return new String(readBytesFromFile(path), StandardCharsets.UTF_8);
    }

    public static String readStringFromFile(String filename) {
        return readStringFromFile(Paths.get(filename));
    }

    //
    // Appends the text, creating the file if it is missing.
    //
    public static void writeStringToFile(String filename, String text) {
        // Repeated calls add text to the end of the file, so the text accumulates.
        write(Paths.get(filename), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    //
    // Replaces the file's content with the text.
    //
    public static void writeStringToFile(Path path, String text) {
        // The argument type picks the mode: writeStringToFile("a.txt", s) appends, while
        // writeStringToFile(Paths.get("a.txt"), s) replaces the content.
        writeBytesToTruncateFile(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void renameFile(String source, String target) {
        try {
            // REPLACE_EXISTING lets the move overwrite an existing target; without it, Files.move
            // fails with FileAlreadyExistsException.
            Files.move(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            ExceptionCause.log(e);
        }
    }

    public static void copyFile(String source, String target) {
        try {
            Files.copy(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            ExceptionCause.log(e);
        }
    }

    public static byte[] readBytesFromFile(Path path) {
        try {
            // The existence check turns a missing file into an empty array without logging. An
            // existing file that cannot be read is logged and also gives an empty array.
            if (Files.exists(path)) {
                return Files.readAllBytes(path);
            }
        } catch (IOException e) {
            ExceptionCause.log(e);
        }
        return new byte[0];
    }

    public static void writeBytesToTruncateFile(Path path, byte[] bytes) {
        write(path, bytes, StandardOpenOption.TRUNCATE_EXISTING);
    }

    private static void write(Path path, byte[] bytes, StandardOpenOption option) {
        try {
            // CREATE makes a missing file. With TRUNCATE_EXISTING, an existing file is cut to zero
            // length before the bytes are written.
            Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.WRITE, option);
        } catch (IOException e) {
            ExceptionCause.log(e);
        }
    }
}

/*
 * Reads an input stream on its own thread and logs each UTF-8 line at info level, so a stream such
 * as a process's output is drained while other work goes on.
 */
package com.prinetix.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.tinylog.Logger;

//
// Reads a stream to its end and logs each line.
//
public final class StreamGobbler extends Thread {
    private final InputStream inputStream;

    public StreamGobbler(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public void run() {
        // The reader closes the given stream when the loop ends, so after start() this thread owns
        // the stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Logger.info(line);
            }
        } catch (IOException e) {
            ExceptionCause.log(e);
        }
    }
}

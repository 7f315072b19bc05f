/*
 * Loads a properties file once, in the constructor, and hands out the loaded Properties. A missing
 * file leaves the properties empty, and a read failure is logged, not thrown.
 */
package com.prinetix.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

//
// Reads the key value pairs of a properties file.
//
public final class KVPairs {
    private final Properties properties = new Properties();

    public KVPairs(String propertiesFilename) {
        Path path = Paths.get(propertiesFilename);
        if (Files.exists(path)) {
            try (InputStream inputStream = Files.newInputStream(path)) {
                this.properties.load(inputStream);
            } catch (IOException e) {
                ExceptionCause.log(e);
            }
        }
    }

    public Properties getProperties() {
        // Returns the live object, so a change one caller makes is seen by every later call.
        // Nothing is written back to the file.
        return this.properties;
    }
}

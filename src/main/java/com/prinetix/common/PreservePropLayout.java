/*
 * Writes one key through Commons Configuration's PropertiesConfiguration. Each call reloads the
 * whole file, sets the key and saves the file back.
 */
package com.prinetix.common;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

//
// Changes or adds one key of a properties file, keeping its comments and order.
//
public final class PreservePropLayout {
    private final String filename;

    public PreservePropLayout(String filename) {
        this.filename = filename;
    }

    public void update(String key, String value) {
        save(key, value);
    }

    /**
     * Works the same as update: setProperty replaces an existing key or adds a new one.
     */
    public void add(String key, String value) {
        save(key, value);
    }

    private synchronized void save(String key, String value) {
        try {
            PropertiesConfiguration config = new PropertiesConfiguration();
            // Delimiter parsing is turned off before load, so a value such as a,b stays one string
            // and does not become a list.
            config.setDelimiterParsingDisabled(true);
            config.load(this.filename);
            // The file name is set after load, so save() writes back to the same file that was
            // read.
            config.setFileName(this.filename);
            config.setProperty(key, value);
            config.save();
        } catch (ConfigurationException e) {
            ExceptionCause.log(e);
        }
    }
}

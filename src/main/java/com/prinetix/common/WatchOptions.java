/*
 * Holds the settings of a directory watch as a fluent builder. Each setter returns this, so calls
 * chain, and every field is null until it is set. Nothing is checked or copied: the kind array is
 * stored as passed, so a later change to that array shows through getKind.
 */
package com.prinetix.common;

import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;

//
// Options of a directory watch, see DirWatch.
//
public final class WatchOptions {
    private WatchEvent.Kind<StandardWatchEventKinds>[] kind;
    private WatchEvent.Modifier modifier;
    private String filename;
    private String fileextension;
    private String directoryname;

    public WatchEvent.Kind<StandardWatchEventKinds>[] getKind() {
        return kind;
    }

    /**
     * Chaining example: new WatchOptions().setDirectoryname(dir).setFileextension(ext) returns the
     * same object at each step.
     */
    public WatchOptions setKind(WatchEvent.Kind<StandardWatchEventKinds>[] kind) {
        this.kind = kind;
        return this;
    }

    public WatchEvent.Modifier getModifier() {
        return modifier;
    }

    public WatchOptions setModifier(WatchEvent.Modifier modifier) {
        this.modifier = modifier;
        return this;
    }

    public String getFilename() {
        return filename;
    }

    public WatchOptions setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    public String getFileextension() {
        return fileextension;
    }

    public WatchOptions setFileextension(String fileextension) {
        this.fileextension = fileextension;
        return this;
    }

    public String getDirectoryname() {
        return directoryname;
    }

    public WatchOptions setDirectoryname(String directoryname) {
        this.directoryname = directoryname;
        return this;
    }
}

/*
 * Receives a watched directory event with its context and kind.
 */
package com.prinetix.common;

import java.nio.file.WatchEvent;

public interface IDirWatch
{
    void eventNotify(String context, WatchEvent.Kind<?> kind);
}

/*
 * Shell environments that TShell.getType can report.
 */
package com.prinetix.common;

public enum TShellType {
    CYGWIN,
    MSYS,
    CMD
}

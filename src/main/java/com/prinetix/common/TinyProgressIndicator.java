/*
 * Draws a one-line progress bar of colored marks on the console from a single shared instance:
 * green dots for progress, yellow carets for warnings, red asterisks for errors. The marking
 * methods are synchronized, so threads can share it.
 */
package com.prinetix.common;

public final class TinyProgressIndicator {
    private int                 counter;
    private int                 endCounter;
    private int                 endLength          = 0;
    private int                 maxLength          = 80;
    private static final String DOT                = ".";
    private static final String SPLAT              = "*";
    private static final String CARET              = "^";

    public static TinyProgressIndicator getInstance() {
        return Singleton.instance;
    }

    private static class Singleton {
        private static final TinyProgressIndicator instance = new TinyProgressIndicator();
    }

    public TinyProgressIndicator setEndLength(int endLength) {
        this.endLength = endLength;
        return this;
    }

    public TinyProgressIndicator setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public synchronized TinyProgressIndicator error() {
        advance(SPLAT);
        return this;
    }

    public synchronized TinyProgressIndicator warn() {
        advance(CARET);
        return this;
    }

    public synchronized TinyProgressIndicator advance() {
        advance(DOT);
        return this;
    }

    /**
     * counter wraps the bar: with maxLength 80, the 81st mark first clears the line and returns to
     * its start. endCounter is never reset, so with endLength 5 a newline follows only the fifth
     * mark, and endLength 0 turns this off. Any other string prints nothing but still counts.
     */
    public synchronized TinyProgressIndicator advance(String dotType) {
        if (this.counter >= this.maxLength) {
            System.out.print("\u001b[2K" + "\r");
            this.counter = 0;
        }
        // ANSI colors: red for errors, green for progress, yellow for warnings
        if (dotType.equals(SPLAT)) System.out.print("\u001b[91m" + dotType + "\u001b[0m");
        if (dotType.equals(DOT))   System.out.print("\u001b[92m" + dotType + "\u001b[0m");
        if (dotType.equals(CARET)) System.out.print("\u001b[93m" + dotType + "\u001b[0m");
        if (this.endLength != 0 && this.endCounter == this.endLength - 1) {
            System.out.println();
        }
        this.counter++;
        this.endCounter++;
        return this;
    }

}

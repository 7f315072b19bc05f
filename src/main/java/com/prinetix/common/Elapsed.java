package com.prinetix.common;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Stopwatch wrapper that starts timing as soon as it is constructed.
 */
public final class Elapsed {

    private StopWatch stopWatch = new StopWatch();

    //
    // Start time watch.
    //
    public Elapsed() {
        this.stopWatch.start();
    }

    //
    // Start the clock at anytime.
    //
    public void start() {
        // A new StopWatch replaces the old one, because calling start on a running StopWatch
        // throws.
        this.stopWatch = new StopWatch();
        this.stopWatch.start();
    }

    //
    // Stop the stopwatch execution.
    //
    public void stop() {
        this.stopWatch.stop();
    }

    //
    // Elapsed time in nanoseconds.
    //
    public long getInNano() {
        return this.stopWatch.getNanoTime();
    }

    //
    // Elapsed time in milliseconds.
    //
    public long getInMilliseconds() {
        return this.stopWatch.getTime(TimeUnit.MILLISECONDS);
    }

    //
    // Elapsed time in seconds.
    //
    public long getInSeconds() {
        // Truncates toward zero: 1999 ms reads as 1 second.
        return this.stopWatch.getTime(TimeUnit.SECONDS);
    }

    //
    // Elapsed time in nanoseconds returned as a string.
    //
    public String getElapsedInNano() {
        return String.valueOf(this.stopWatch.getNanoTime());
    }

    //
    // Elapsed time in milliseconds returned as a string.
    //
    public String getElapsedInMilliseconds() {
        // The same millisecond value as getInMilliseconds, as text.
        return String.valueOf(this.stopWatch.getTime());
    }

    //
    // Elapsed time in seconds returned as a string.
    //
    public String getElapsedInSeconds() {
        return String.valueOf(this.stopWatch.getTime(TimeUnit.SECONDS));
    }
}

/*
 * Captures what the Console, Terminal and TinyProgressIndicator helpers print to System.out and
 * compares it with the exact text expected, ANSI escapes included. It also checks that progress
 * bars from PIndicators and ConsoleProgressBar keep their task name, maximum and current step.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prinetix.common.http.PIndicators;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarStyle;

import org.junit.jupiter.api.Test;

class ConsoleTest {

    /**
     * System.out is swapped for a UTF-8 buffer and restored in finally, so a failing print cannot
     * leave the output redirected for later tests.
     */
    private static String captured(Runnable print) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            print.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void progressLinesAndMessages() {
        String longName = "x".repeat(60);
        // The 60-character name is cut to 52 characters plus "...", which fills the 55-column
        // field; "3/10" is padded to 20 columns. ESC[2K with \r clears the line and returns to its
        // start.
        assertEquals("\u001b[2K\r" + "x".repeat(52) + "... | 3/10                 | MB",
                captured(() -> Console.progressIndicator(longName, "3/10", "MB")));
        assertEquals("\u001b[2K\r" + String.format("%-55s | %-20s | %s %n", "pull", "1", "done"),
                captured(() -> Console.progressStaticIndicator("pull", "1", "done")));
        assertEquals("\u001b[2K\rpull [7] images", captured(() -> Console.dotIndicator("pull", 7, "images")));
        assertEquals("\r- 6", captured(() -> Console.dialIndicator(6)));
        // The leading backspace removes the character printed before this text.
        assertEquals("\bdone\n", captured(() -> Console.swallowFirstChar("done")));
        assertEquals("peer online" + System.lineSeparator(), captured(() -> Terminal.inst.printMessage("peer online", true)));
        assertEquals(Console.TOO_FAST_MBPERSEC_UC, Console.getUnicodeCharMBperSec());
    }

    @Test
    void tinyIndicatorWrapsAndEnds() {
        // A maximum line length of 5 and an end length of 8 are set.
        TinyProgressIndicator indicator = TinyProgressIndicator.getInstance().setMaxLength(5).setEndLength(8);
        String out = captured(() -> indicator.advance().advance().warn().advance().advance().error().advance().advance());
        // Colour codes are stripped first. After "..^.." the line is full at 5 marks, so it is
        // cleared before "*", and the 8th mark reaches the end length, which ends the output with
        // a line separator.
        assertEquals("..^..\u001b[2K\r*.." + System.lineSeparator(), out.replaceAll("\u001b\\[(9\\d|0)m", ""));
    }

    @Test
    void progressBarsCountInTheirUnit() {
        // The builder sets the maximum to 2048 and keeps the task name, and stepTo moves the
        // current count to half of it.
        try (ProgressBar bar = PIndicators.getProgressBarBuilder(2048, "pull image").build()) {
            bar.stepTo(1024);
            assertEquals(1024, bar.getCurrent());
            assertEquals(2048, bar.getMax());
            assertEquals("pull image", bar.getTaskName());
        }
        // The unit type chosen here is bytes.
        assertEquals(UnitSizeTypes.B, PIndicators.setUnitSizeType());
        try (ProgressBar bar = new ConsoleProgressBar("task", 10, ProgressBarStyle.ASCII).create()) {
            assertEquals(10, bar.getMax());
        }
    }
}

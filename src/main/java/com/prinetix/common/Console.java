/*
 * Writes terminal output: formatColumns aligns separator-split lines into padded columns, and
 * static helpers print progress lines, counters and a spinner on System.out. Most progress helpers
 * first send an ANSI erase-line sequence and a carriage return, so each call overwrites the
 * current line; the variants differ in flushing and in a trailing newline. Column widths for
 * progress lines come from environment variables read on every call and passed with bounds to
 * Utils.enforceMinMax. The single Console instance carries no state, and formatColumns is its only
 * instance method.
 */
package com.prinetix.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;

public final class Console {

    public static final int DFLT_PADDING = 3;
    public static final String TOO_FAST_MB = "Too fast MB";
    public static final String TOO_FAST_MBPERSEC = "Too fast MB/s";
    /**
     * Appends one non-ASCII symbol written as a UTF-16 surrogate pair.
     */
    public static final String TOO_FAST_MBPERSEC_UC = TOO_FAST_MBPERSEC + " " + "\uD83C\uDFC6";

    public static Console getInstance() {
        return Console.Singleton.instance;
    }

    /**
     * Lazily initialized holder of the single instance.
     */
    private static class Singleton {
        /**
         * Created when the holder class is first initialized, which happens on the first
         * getInstance call.
         */
        private static final Console instance = new Console();
    }

    /**
     * The column count comes from the first line alone. Every column but the last is trimmed and
     * left-padded to its longest cell plus padding, the last is appended as is, and rows come back
     * sorted. With padding 3, separator "," and lines "c,yy" and "ab,x", both widths are 2, giving
     * "ab   x" and "c    yy".
     */
    public List<String> formatColumns(
            final int padding,
            String regexColumnSeparator,
            List<String> output) {
        Objects.requireNonNull(output);
        List<String> newList = new ArrayList<>();
        List<Integer> insertOrder = new ArrayList<>();

        // An empty list gives zero columns and an empty result, and cells beyond the first line's
        // count are dropped.
        int indexCount = output.isEmpty() ? 0 : output.get(0).split(regexColumnSeparator).length;
        for (int index = 0; index < indexCount; index++) {
            final int longestItemInColumn = getLongestCellInColumn(output, regexColumnSeparator, index);
            insertOrder.add(longestItemInColumn);
        }

        if (CollectionUtils.isNotEmpty(insertOrder)) {
            final int lastColumnIndex = insertOrder.size() - 1;
            for (String line : output) {
                StringBuilder newRow = new StringBuilder();

                for (int columnIndex = 0; columnIndex < indexCount; columnIndex++) {
                    // The last cell is neither trimmed nor padded, so any spaces in it survive.
                    if (lastColumnIndex == columnIndex) {
                        String [] columns = line.split(regexColumnSeparator);
                        newRow.append(ArrayUtils.get(columns, lastColumnIndex, ""));
                        break;
                    }

                    newRow.append(
                            formatRow(
                                    padding,
                                    regexColumnSeparator,
                                    line,
                                    columnIndex,
                                    insertOrder.get(columnIndex))
                    );
                }

                newList.add(newRow.toString());
            }
            // Natural string order replaces the input order, including any header line.
            Collections.sort(newList);
        }

        return newList;
    }

    /**
     * Responsible for format current row.
     */
    private static String formatRow(final int padding, String regexColumnSeparator, String row,
                                    int columnIndex, int columnLength) {
        // Splits the row again on each call, so a row is split once per column; a missing cell
        // becomes an empty string.
        Objects.requireNonNull(row);
        String [] columns = row.split(regexColumnSeparator);
        String newColumnFormat;
        try (Formatter formatter = new Formatter()) {
            // Widths are measured on untrimmed cells, but cells are trimmed before padding.
            newColumnFormat = formatter
                    .format("%-" + (columnLength+padding) + "s", ArrayUtils.get(columns, columnIndex, "").trim())
                    .toString();
        }

        return newColumnFormat;
    }

    /**
     * Returns longest item in position of the list.
     */
    private static int getLongestCellInColumn(List<String> list, String regexColumnSeparator,
                                              int columnIndex) {
        // Rows with too few cells are skipped, and the result is 0 when no row reaches the column.
        int longest = 0;
        for (String line : list) {
            String [] columns = line.split(regexColumnSeparator);
            if (columnIndex < columns.length) {
                int currentLength = columns[columnIndex].length();
                if (currentLength > longest) {
                    longest = currentLength;
                }
            }
        }

        return longest;
    }

    /**
     * The backspace moves the cursor left once, so on terminals that honor it the message
     * overwrites the last printed character.
     */
    public static void swallowFirstChar(String message) {
        System.out.print("\b" + message + "\n");
        System.out.flush();
    }

    public static void swallowFirstSecondChar(String message) {
        System.out.print("\b\b" + message + "\n");
        System.out.flush();
    }

    /**
     * Clears the current line and prints a three-column progress line, truncating the first column.
     */
    public static synchronized void progressIndicator(String prepend, String index, String append) {
        // Erases the whole line and returns to column 0; of the progress helpers only this one is
        // synchronized, on the Console class.
        System.out.print("\u001b[2K\r");
        System.out.flush();

        // Keeps the total width: with the default 55, a 60-character prefix becomes its first 52
        // characters plus "...".
        if (prepend.length() > getCol1()) {
            prepend = prepend.substring(0, getCol1() - 3) + "...";
        }

        formatOutputString(prepend, index, append);
    }

    public static void formatOutputString(String prepend, String index, String append) {
        // No newline is printed, so the next call clears and reuses the same line.
        System.out.printf("%-" + getCol1() + "s | %-" + getCol2() + "s | %s",
                prepend,
                index,
                append);
        System.out.flush();
    }

    /*
     * Same as progressIndicator, but without flushing the output
     */
    public static void progressStaticNoNLIndicator(String prepend, String index, String append) {
        // Skips both flushes, so the text may stay buffered until System.out is flushed.
        System.out.print("\u001b[2K\r");

        if (prepend.length() > getCol1()) {
            prepend = prepend.substring(0, getCol1() - 3) + "...";
        }

        formatStaticNoNLOutputString(prepend, index, append);
    }

    public static void formatStaticNoNLOutputString(String prepend, String index, String append) {
        System.out.printf("%-" + getCol1() + "s | %-" + getCol2() + "s | %s", prepend, index, append);
    }

    public static void progressStaticIndicator(String prepend, String index, String append) {
        System.out.print("\u001b[2K\r");
        System.out.flush();

        if (prepend.length() > getCol1()) {
            prepend = prepend.substring(0, getCol1() - 3) + "...";
        }

        formatStaticOutputString(prepend, index, append);
    }

    public static void formatStaticOutputString(String prepend, String index, String append) {
        // %n ends the line, so this line stays on screen and the next one starts below.
        System.out.printf("%-" + getCol1() + "s | %-" + getCol2() + "s | %s %n",
                prepend,
                index,
                append);
    }

    public static void dotIndicator(String prepend, long index, String append) {
        System.out.print("\u001b[2K\r");
        System.out.flush();
        System.out.print(prepend + " [" + index + "] " + append);
    }

    public static void dotIndicator(int index) {
        System.out.print("\u001b[2K\r");
        System.out.flush();
        System.out.print("Processing --->" + " " + index);
    }

    public static void dialIndicator(int index) {
        try {
            // Picks the spinner character by index modulo 4, so index 6 selects '-'; getBytes
            // encodes with the platform default charset.
            String data = "\r" + "|/-\\".charAt(index % "|/-\\".length()) + " " + index;
            System.out.write(data.getBytes());
        } catch (IOException e) {
            ExceptionCause.log(e);
        }
    }

    /**
     * When the environment flag is set, the symbol is chosen on any system; without it only
     * Windows gets the plain text, and all others still get the symbol.
     */
    public static String getUnicodeCharMBperSec() {
        if (enableUnicodeChar()) {
            return TOO_FAST_MBPERSEC_UC;
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            return TOO_FAST_MBPERSEC;
        }

        return TOO_FAST_MBPERSEC_UC;
    }

    /**
     * The environment value, defaulting to 55, is passed with 55 and 255 as bounds to
     * Utils.enforceMinMax.
     */
    private static int getCol1() {
        int PI_COL1 = 55;
        char [] ENV_PI_COL1 = new char[]{'V', 'F', 'Y', '_', 'P', 'I', '_','C', 'O', 'L', '1'};
        return Utils.enforceMinMax(Env.getEnvInt(ENV_PI_COL1, PI_COL1), PI_COL1, 255);
    }

    /**
     * Follows the same pattern as getCol1, with a default of 20.
     */
    private static int getCol2() {
        int PI_COL2 = 20;
        char [] ENV_PI_COL2 = new char[]{'V', 'F', 'Y', '_', 'P', 'I', '_','C', 'O', 'L', '2'};

        return Utils.enforceMinMax(Env.getEnvInt(ENV_PI_COL2, PI_COL2), PI_COL2, 255);
    }

    /**
     * Reads a boolean flag through Env.getEnvBool with false as its default.
     */
    private static boolean enableUnicodeChar() {
        boolean ENABLE_UNICODE = false;
        char [] ENV_ENABLE_UNICODE = new char[]{ 'V', 'F', 'Y', '_','E', 'N', 'A', 'B', 'L', 'E', '_','U', 'N', 'I', 'C', 'O', 'D', 'E'};

        return Env.getEnvBool(ENV_ENABLE_UNICODE, ENABLE_UNICODE);
    }

}

/*
 * Wraps the progress bar library's builder so callers can get a console progress bar from options
 * set at construction time. The constructors store the task name, maximum, render width, unit and
 * style. create() turns these into a bar. The overloads that take options return an unbuilt
 * builder, which the caller must still build. The enum-driven create chooses between a unit-scaled
 * builder and a plain one, and can return null, so its callers must check the result.
 */
package com.prinetix.common;

import java.text.DecimalFormat;

import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarBuilder;
import me.tongfei.progressbar.ProgressBarStyle;

import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

public final class ConsoleProgressBar {

    private final String taskName;
    /**
     * Expected total number of steps. It stays 0 with the one-argument constructor, because no
     * default is assigned there.
     */
    private long initialMax;
    /**
     * Maximum rendered line width. The three-argument constructor sets 120, while the one-argument
     * constructor leaves it at the int default of 0.
     */
    private int renderMaxLength;

    /**
     * Selects which builder the enum-driven create returns: one with the stored byte unit applied,
     * or one with only the stored width and maximum.
     */
    public enum ConsolePBTypes {
        OPT_SETUNIT,
        OPT_SET_RENDER_MAX_LENGTH
    }

    private UnitSizeTypes unitSizeType = UnitSizeTypes.MiB; // default
    private ProgressBarStyle progressBarStyle = ProgressBarStyle.ASCII;   // default

    // +--------------------------------------------------------------+
    // | Constructor.                                                 |
    // +--------------------------------------------------------------+

    //
    // Constructor with task name only.
    //
    public ConsoleProgressBar(String taskName) {
        this.taskName = taskName;
    }

    //
    // Constructor with basic options.
    //
    public ConsoleProgressBar(String taskName, long initialMax, ProgressBarStyle progressBarStyle) {
        this.taskName = taskName;
        this.initialMax = initialMax;
        this.renderMaxLength = 120;        // default width
        this.progressBarStyle = progressBarStyle;
    }

    //
    // Constructor with user customized options.
    //
    public ConsoleProgressBar(String taskName, int renderMaxLength, UnitSizeTypes unitSizeType, long initialMax, ProgressBarStyle progressBarStyle) {
        this.taskName = taskName;
        this.unitSizeType = unitSizeType;
        this.initialMax = initialMax;
        this.renderMaxLength = renderMaxLength;
        this.progressBarStyle = progressBarStyle;
    }

    // +--------------------------------------------------------------+
    // | Create console progress bar.                                 |
    // +--------------------------------------------------------------+
    public ProgressBar create() {
        // Builds at once from the stored fields, so no unit or speed display is applied, and the
        // caller gets a bar rather than a builder.
        return new ProgressBarBuilder()
                .setTaskName(this.taskName)
                .setStyle(this.progressBarStyle)
                .setMaxRenderedLength(this.renderMaxLength)
                .setInitialMax(this.initialMax)
                .build();
    }

    //
    // Create console's progress bar using user's customized options.
    //
    public ProgressBarBuilder create(ProgressBarStyle progressBarStyle, UnitSizeTypes unitSizeType, int renderMaxLength) {
        // Only the task name comes from the stored fields; style, unit and width come from the
        // arguments. Speed is shown with at most two decimals. The result is left unbuilt so the
        // caller can add settings before calling build.
        return new ProgressBarBuilder()
                .setTaskName(this.taskName)
                .showSpeed(new DecimalFormat("#.##"))
                .setUnit(" " + unitSizeType.getFullName(), unitSizeType.getBytes())
                .setStyle(progressBarStyle)
                .setMaxRenderedLength(renderMaxLength)
                .setUnit(unitSizeType.getShortName(), unitSizeType.getBytes());
    }

    //
    // Create console's progress bar using the given enum value.
    //
    public ProgressBarBuilder create(ConsolePBTypes consolePBTypes) {
        switch (consolePBTypes) {
            case OPT_SETUNIT:
                long numberOfBytes = this.unitSizeType.getBytes();
                String shortName = this.unitSizeType.getShortName();
                // The unit scales progress by its byte count, so a zero or negative size or a
                // blank label is rejected. In that case the method falls through to the error log
                // and returns null.
                if (numberOfBytes > 0 && StringUtils.isNotBlank(shortName)) {
                    return new ProgressBarBuilder()
                            .setTaskName(this.taskName)
                            .setStyle(this.progressBarStyle)
                            .setMaxRenderedLength(this.renderMaxLength)
                            .setUnit(this.unitSizeType.getShortName(), this.unitSizeType.getBytes())
                            .setInitialMax(this.initialMax);
                }
                Logger.error("Required numberOfBytes and shortName was not found or not set.");
                break;
            case OPT_SET_RENDER_MAX_LENGTH:
                return new ProgressBarBuilder()
                        .setTaskName(this.taskName)
                        .setStyle(this.progressBarStyle)
                        .setMaxRenderedLength(this.renderMaxLength)
                        .setInitialMax(this.initialMax);
            default:
                Logger.error("Console ProgressBar type is not supported.");
                break;
        }
        // Reached after either logged error, so every unsupported or misconfigured case yields
        // null rather than a builder.
        return null;
    }
}

/*
 * Builds console progress bar builders through ConsoleProgressBar, with the size unit taken from
 * the VFY_PB_UNIT environment variable so kB, MB or GB display can be checked without a large
 * download. The overloads differ only in whether the caller supplies the render width (otherwise
 * 120) and the style (otherwise ASCII); each creates its builder with the OPT_SETUNIT option.
 */
package com.prinetix.common.http;

import com.prinetix.common.ConsoleProgressBar;
import com.prinetix.common.Env;
import com.prinetix.common.UnitSizeTypes;

import me.tongfei.progressbar.ProgressBarBuilder;
import me.tongfei.progressbar.ProgressBarStyle;

import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

public final class PIndicators {

    /**
     * Always throws, so the class is never instantiated.
     */
    private PIndicators() {
            throw new IllegalStateException(getClass().getName());
    }

    public static ProgressBarBuilder getProgressBarBuilder(long fileSizeInBytes, String taskName) {
            return new ConsoleProgressBar(taskName, 120,
                    setUnitSizeType(), fileSizeInBytes, ProgressBarStyle.ASCII)
                    .create(ConsoleProgressBar.ConsolePBTypes.OPT_SETUNIT);
    }

    public static ProgressBarBuilder getProgressBarBuilder(int renderMaxLength,
                                                                   long fileSizeInBytes, String taskName) {
            return new ConsoleProgressBar(taskName, renderMaxLength,
                    setUnitSizeType(), fileSizeInBytes, ProgressBarStyle.ASCII)
                    .create(ConsoleProgressBar.ConsolePBTypes.OPT_SETUNIT);
    }

    public static ProgressBarBuilder getProgressBarBuilder(ProgressBarStyle progressBarStyle, int renderMaxLength, long fileSizeInBytes, String taskName) {
            return new ConsoleProgressBar(taskName, renderMaxLength,
                    setUnitSizeType(), fileSizeInBytes, progressBarStyle)
                    .create(ConsoleProgressBar.ConsolePBTypes.OPT_SETUNIT);
    }

    /**
     * Reads VFY_PB_UNIT, defaulting to the string form of B, then trims and lowercases it and
     * matches b, kb, mb or gb; for example " MB " gives MB and kb gives kB. A blank value returns
     * B directly, and any other value is logged at debug level and also falls back to B.
     */
    public static UnitSizeTypes setUnitSizeType() {

            String unitSizeType;

            //If we want to test how the progress bar behaves for large file sizes of
            //kb, mb, gb without downloading a large file we can force the value.
            char[] VFY_PB_UNIT = new char[]{'V', 'F', 'Y', '_', 'P', 'B', '_', 'U', 'N', 'I', 'T'};

            String originalUnitSizeType = Env.getEnvValue(VFY_PB_UNIT, UnitSizeTypes.B.toString());

            if (StringUtils.isNotBlank(originalUnitSizeType)) {

                unitSizeType = originalUnitSizeType.trim().toLowerCase();

                switch (unitSizeType.toLowerCase()) {

                    case "b":
                        return UnitSizeTypes.B;
                    case "kb":
                        return UnitSizeTypes.kB;
                    case "mb":
                        return UnitSizeTypes.MB;
                    case "gb":
                        return UnitSizeTypes.GB;
                    default:
                        Logger.debug("Default to bytes: unexpected invalid UnitSize " +
                                "value: " + originalUnitSizeType);
                        return UnitSizeTypes.B;
                }
            }

            //Default to bytes
            return UnitSizeTypes.B;
    }

}

/*
 * Logs an exception either as a one-line message or with its full stack trace. The choice is made
 * on each call from an environment variable or system property.
 */
package com.prinetix.common;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.tinylog.Logger;

public final class ExceptionCause {

    private enum LogType {
        BRIEF("Brief"),
        STACK_TRACE("StackTrace");

        private final String name;

        private LogType(String name) {
            this.name = name;
        }
    }

    //
    // Prevent default constructor from use.
    //
    private ExceptionCause() {
        throw new IllegalStateException(this.getClass().getName());
    }

    //
    // Log exception cause; brief/stack trace.
    //
    public static void log(Throwable cause) {
        // Read on every call, so a changed system property takes effect on the next log.
        LogType logType = getLogType();
        if (logType == LogType.BRIEF) {
            // Logs only the exception's short class name and message.
            Logger.error(ExceptionUtils.getMessage(cause));
        }
        if (logType == LogType.STACK_TRACE) {
            Logger.error(cause);
        }
    }

    //
    // @return the log type; Brief or Stack Trace.
    //
    private static LogType getLogType() {
        final String DFLT_LOG_TYPE = LogType.BRIEF.name;
        final char[] ENV_LOG_TYPE = { 'V', 'F', 'Y', '_', 'L', 'O', 'G', '_', 'T', 'Y', 'P', 'E' };
        String logType = Env.getEnvString(ENV_LOG_TYPE, DFLT_LOG_TYPE);
        // Compared case-insensitively; any value other than Brief or StackTrace also falls back to
        // BRIEF.
        if (logType.equalsIgnoreCase(DFLT_LOG_TYPE)) {
            return LogType.BRIEF;
        }
        if (logType.equalsIgnoreCase(LogType.STACK_TRACE.name)) {
            return LogType.STACK_TRACE;
        }
        return LogType.BRIEF;
    }
}

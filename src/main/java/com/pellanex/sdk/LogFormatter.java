/*
 * Static helpers that append a value to a caller's StringBuilder and write the result as one debug
 * line through SobLog; the last three methods only forward to the first two.
 */
package com.pellanex.sdk;

import com.pellanex.sdk.utils.SobLog;

public final class LogFormatter {
    /**
     * Appends in place, so the caller's builder still holds the appended value afterwards.
     */
    public static void logFormatted(StringBuilder prefix, int value, String tag) {
        SobLog.d(tag, prefix.append(value).toString());
    }

    public static void log(StringBuilder prefix, Object value, String tag) {
        SobLog.d(tag, prefix.append(value).toString());
    }

    public static void appendAndLog(StringBuilder prefix, int value, String tag) {
        logFormatted(prefix, value, tag);
    }

    public static void logAppend(StringBuilder prefix, int value, String tag) {
        logFormatted(prefix, value, tag);
    }

    public static void logWithString(StringBuilder prefix, String value, String tag) {
        log(prefix, value, tag);
    }
}

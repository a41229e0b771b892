package com.pellanex.sdk;

import com.pellanex.sdk.utils.SobLog;

/** Stand-in for the vendor SDK's DebugLogger: a prefix and a value logged at debug level. */
public final class DebugLogger {
    private static void out(CharSequence prefix, Object value, String tag) {
        SobLog.d(tag, String.valueOf(prefix) + value);
    }

    public static void log(CharSequence prefix, Object value, String tag) { out(prefix, value, tag); }
    public static void logWithInt(CharSequence prefix, Object value, String tag) { out(prefix, value, tag); }
    public static void appendAndLog(CharSequence prefix, Object value, String tag) { out(prefix, value, tag); }
    public static void logMessage(CharSequence prefix, Object value, String tag) { out(prefix, value, tag); }
    public static void logBuilder(CharSequence prefix, Object value, String tag) { out(prefix, value, tag); }
    public static void logValue(CharSequence prefix, Object value, String tag) { out(prefix, value, tag); }
    public static void logAppend(CharSequence prefix, Object value, String tag) { out(prefix, value, tag); }
    public static void logFormatted(CharSequence prefix, Object value, String tag) { out(prefix, value, tag); }
    public static void logWithText(CharSequence prefix, Object value, String tag) { out(prefix, value, tag); }

    /** Errors go out at error level. */
    public static void logError(CharSequence prefix, Object value, String tag) {
        SobLog.e(tag, String.valueOf(prefix) + value);
    }
}

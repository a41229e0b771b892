package com.pellanex.sdk;

import com.pellanex.sdk.utils.SobLog;

/** Stand-in for the vendor SDK's TaggedLogger: a message and a value logged under a tag. */
public final class TaggedLogger {
    public static void log(CharSequence msg, Object value, String tag) { SobLog.d(tag, String.valueOf(msg) + value); }
    public static void logTagged(String msg, Object value, String tag) { SobLog.d(tag, msg + value); }
    public static void logWithTag(String msg, Object value, String tag) { SobLog.d(tag, msg + value); }
    public static void logMessage(String msg, Object value, String tag) { SobLog.d(tag, msg + value); }
    public static void logConcat(String msg, Object value, String tag) { SobLog.d(tag, msg + value); }
    public static void logText(String msg, Object value, String tag) { SobLog.d(tag, msg + value); }

    public static void logError(String msg, Object value, String tag) { SobLog.e(tag, msg + value); }
}

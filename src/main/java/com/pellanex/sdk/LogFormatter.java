package com.pellanex.sdk;

import com.pellanex.sdk.utils.SobLog;

public final class LogFormatter {
    /**
     * Appends value to the caller's builder, which is modified in place.
     */
    public static void logFormatted(StringBuilder prefix, int value, String tag) {
        SobLog.d(tag, prefix.append(value).toString());
    }
}

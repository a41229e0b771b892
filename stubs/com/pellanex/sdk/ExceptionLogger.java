package com.pellanex.sdk;

import android.util.Log;

import com.pellanex.sdk.utils.SobLog;

/** Stand-in for the vendor SDK's ExceptionLogger: a message with the exception and its stack. */
public final class ExceptionLogger {
    public static void logException(Throwable e, CharSequence msg, String tag) { logError(e, msg, tag); }

    public static void log(Throwable e, CharSequence msg, String tag) { logError(e, msg, tag); }

    public static void logError(Throwable e, CharSequence msg, String tag) {
        SobLog.e(tag, String.valueOf(msg) + (e == null ? "" : e.getMessage()) + "\n" + Log.getStackTraceString(e));
    }
}

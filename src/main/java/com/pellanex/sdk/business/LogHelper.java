/*
 * Static helpers that append an int to a message and log the text at debug level through SobLog
 * under logName; logWithInt and logValue just delegate to logWithIndex.
 */
package com.pellanex.sdk.business;

import com.pellanex.sdk.utils.SobLog;

public final class LogHelper {
    public static void logWithIndex(String msg, int index, String logName) {
        // For example, msg "count=" with index 3 logs "count=3".
        StringBuilder sb = new StringBuilder(msg).append(index);
        SobLog.d(logName, sb.toString());
    }

    public static void logWithInt(String msg, int index, String logName) {
        logWithIndex(msg, index, logName);
    }

    public static void logValue(String msg, int index, String logName) {
        logWithIndex(msg, index, logName);
    }
}

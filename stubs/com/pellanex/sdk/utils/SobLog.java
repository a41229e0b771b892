package com.pellanex.sdk.utils;

import android.util.Log;

/**
 * Stand-in for the vendor SDK's logger: writes to android.util.Log unless logging is closed.
 * {@code saveLog} and {@code MAX_LOG_SIZE_MB} are the settings the app sets; no log file is kept here.
 */
public class SobLog {
    private static final String TAG = "StarBurst";
    public static boolean isCloseLog = false;
    public static boolean saveLog = false;
    public static int MAX_LOG_SIZE_MB = 10;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (!isCloseLog) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (!isCloseLog) Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (!isCloseLog) Log.e(tag, String.valueOf(msg));
    }

    /** Always shown, whether logging is closed or not. */
    public static void show(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}

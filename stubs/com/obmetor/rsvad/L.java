package com.obmetor.rsvad;

import android.util.Log;

/** Stand-in for the RSVad SDK's logger. Debug lines are written only while RSVad.isDebug(true) is set. */
public final class L {
    private static final String TAG = "RSVad";

    public static void d(String msg) { d(TAG, msg); }
    public static void d(String tag, String msg) { if (RSVad.debug) Log.d(tag, msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void w(String msg) { w(TAG, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
    public static void e(String msg) { e(TAG, msg); }
    public static void e(String msg, Throwable t) { e(TAG, msg, t); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
    public static void e(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
}

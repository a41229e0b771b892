// Stand-in for JieLi's OTA library (vendor AAR, not served): its logger, handed on to Android's log.
package com.jieli.jl_bt_ota.util;

import android.util.Log;

public class JL_Log {
    public static void d(String tag, String method, String message) {
        Log.d(tag, method + ": " + message);
    }
}

// Stand-in for the Aliyun link SDK's thread helper (vendor SDK, not served): runs a task on the
// main thread, at once when already there.
package com.aliyun.alink.linksdk.tools;

import android.os.Handler;
import android.os.Looper;

public class ThreadTools {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}

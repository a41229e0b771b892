// Stand-in for RxAndroidBle3's logger (not served): the level is kept, this stand-in logs nothing.
package com.polidea.rxandroidble3.internal;

public class RxBleLog {
    private static volatile int logLevel = Integer.MAX_VALUE;

    public static void setLogLevel(int level) {
        logLevel = level;
    }
}

// Stand-in for Realtek's Bluetooth SDK (not to be had): its logger, handing lines to a sink.
package com.realsil.sdk.core.logger;

public final class ZLogger {

    /** Receives each line the SDK logs. */
    public interface Logger {
        void log(int priority, String tag, String message);
    }

    private static volatile Logger logger;
    private static volatile String tag = "ZLogger";
    private static volatile boolean enabled;
    private static volatile int level = 4;

    private ZLogger() {
    }

    public static void setLogger(Logger sink) {
        logger = sink;
    }

    public static void initialize(String logTag, boolean debug, int minLevel) {
        tag = logTag;
        enabled = debug;
        level = minLevel;
    }

    public static void d(String message) {
        Logger sink = logger;
        if (sink != null && enabled && level <= 3) {
            sink.log(3, tag, message);
        }
    }
}

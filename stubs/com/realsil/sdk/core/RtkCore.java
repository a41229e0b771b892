// Stand-in for Realtek's Bluetooth SDK (not to be had): the SDK's core, holding its settings.
package com.realsil.sdk.core;

import android.content.Context;

public final class RtkCore {
    public static boolean DEBUG;
    public static boolean VDBG;

    private static Context context;
    private static RtkConfigure configure;

    private RtkCore() {
    }

    public static synchronized void initialize(Context ctx, RtkConfigure config) {
        context = ctx.getApplicationContext();
        configure = config;
        DEBUG = config.debugEnabled;
    }

    public static synchronized Context getContext() {
        return context;
    }
}

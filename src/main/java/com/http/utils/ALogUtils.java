/*
 * Sends log lines to an optional external ALog class, which is found and called through reflection
 * so this code runs whether or not that class is on the classpath. getHasALog looks for the class
 * once and caches the answer in hasALog. print forwards a line only when that cached flag is true,
 * so nothing is logged until getHasALog has been called at least once.
 */
package com.http.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class ALogUtils {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    /**
     * Only the first caller wins the compareAndSet and runs the class lookup; later calls just
     * read the cached flag.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    private static boolean hasALog = false;

    public static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Exception e) {
            // Any Exception from the lookup, such as ClassNotFoundException, makes the class count
            // as absent.
            return false;
        }
    }

    public static boolean getHasALog() {
        if (initialized.compareAndSet(false, true)) {
            hasALog = hasClass("com.aliyun.alink.linksdk.tools.ALog");
        }
        return hasALog;
    }

    public static void print(int level, String tag, String msg) {
        if (hasALog) {
            // Only Android-style levels 2 through 7 go through; for example, level 1 or 8 is
            // dropped without a message.
            if (level < VERBOSE || level > ASSERT) {
                return;
            }
            try {
                Class<?> cls = Class.forName("com.aliyun.alink.linksdk.tools.ALog");
                Method llog = cls.getMethod("llog", byte.class, String.class, String.class);
                // The level is narrowed to a byte to match the llog signature, and the receiver is
                // null because llog is called as a static method.
                llog.invoke(null, (byte) level, tag, msg);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Three int phase codes, ordered start to stop.
 */
package com.pritezo.wearkit.prototb.internal.constant;

public class Phase {
    public static final int START = 0;
    public static final int RUNNING = 1;
    public static final int STOP = 2;
}

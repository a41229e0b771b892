/*
 * Three int state codes, with idle as 0.
 */
package com.pritezo.wearkit.prototb.internal.constant;

public class Status {
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_PAUSED = 2;
}

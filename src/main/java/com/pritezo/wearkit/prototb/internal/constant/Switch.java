/*
 * Int on/off codes, with off as 0.
 */
package com.pritezo.wearkit.prototb.internal.constant;

public class Switch {
    public static final int OFF = 0;
    public static final int ON = 1;
}

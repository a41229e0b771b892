/*
 * Three int levels ordered low to high, from 0 to 2.
 */
package com.pritezo.wearkit.prototb.internal.constant;

public class Level {
    public static final int LOW = 0;
    public static final int MEDIUM = 1;
    public static final int HIGH = 2;
}

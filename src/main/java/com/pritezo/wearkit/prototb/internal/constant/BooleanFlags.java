/*
 * Maps a boolean to 0 or 1; toInt(true) gives 1 and toInt(false) gives 0.
 */
package com.pritezo.wearkit.prototb.internal.constant;

public class BooleanFlags {
    public static final int FALSE = 0;
    public static final int TRUE = 1;

    public static int toInt(boolean value) {
        return value ? TRUE : FALSE;
    }
}

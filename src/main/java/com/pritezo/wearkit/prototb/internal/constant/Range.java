/*
 * Int bounds 0 to 127, with one step as 1.
 */
package com.pritezo.wearkit.prototb.internal.constant;

public class Range {
    public static final int MIN = 0;
    public static final int ONE = 1;
    public static final int MAX = 127;
}

/*
 * Two int choices, with the default as 0.
 */
package com.pritezo.wearkit.prototb.internal.constant;

public class Option {
    public static final int DEFAULT = 0;
    public static final int CUSTOM = 1;
}

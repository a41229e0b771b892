/*
 * Int mode codes: off 0, on 1, automatic 2.
 */
package com.pritezo.wearkit.prototb.internal.constant;

public class Mode {
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;
    public static final int MODE_AUTO = 2;
}

/*
 * Int enabled/disabled codes, with disabled as 0.
 */
package com.pritezo.wearkit.prototb.internal.constant;

public class Toggle {
    public static final int DISABLED = 0;
    public static final int ENABLED = 1;
}

/*
 * Holds int codes for access direction, numbered from zero.
 */
package com.pritezo.wearkit.prototb.internal.constant;

public class Access {
    public static final int READ = 0;
    public static final int WRITE = 1;
}

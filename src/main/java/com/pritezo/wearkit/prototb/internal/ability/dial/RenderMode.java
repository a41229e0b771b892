/*
 * Lists four render modes, each with a fixed integer code from 1 to 4; allValues builds a new
 * array in declaration order on every call, so callers may change it.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial;

public enum RenderMode {
    BASE(1),
    MULT(2),
    VIDEO(3),
    DANMU(4);

    public final int code;

    public static final RenderMode[] allValues() {
        return new RenderMode[]{BASE, MULT, VIDEO, DANMU};
    }

    public final int getCode() {
        return this.code;
    }

    RenderMode(int code) {
        this.code = code;
    }


}

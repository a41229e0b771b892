/*
 * Lists three content kinds; allValues returns a new array ordered TEXT, IMAGE, DIAL.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech;

public enum ContentType {

    TEXT,

    IMAGE,

    DIAL;

    public static final ContentType[] allValues() {
        return new ContentType[]{TEXT, IMAGE, DIAL};
    }
}

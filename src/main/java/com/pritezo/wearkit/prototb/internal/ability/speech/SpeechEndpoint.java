/*
 * Lists two endpoints; allValues returns a new array ordered SOURCE, TARGET.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech;

public enum SpeechEndpoint {

    SOURCE,

    TARGET;

    public static final SpeechEndpoint[] allValues() {
        return new SpeechEndpoint[]{SOURCE, TARGET};
    }
}

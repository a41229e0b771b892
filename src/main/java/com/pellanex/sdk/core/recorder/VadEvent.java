/*
 * Outcome of one VadDetector.accept call: nothing, speech begun, or speech ended.
 */
package com.pellanex.sdk.core.recorder;

enum VadEvent {
    NONE,
    SPEECH_START,
    SPEECH_END
}

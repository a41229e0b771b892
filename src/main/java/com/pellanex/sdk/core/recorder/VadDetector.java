/*
 * Common contract for voice-activity detectors; close does nothing unless overridden.
 */
package com.pellanex.sdk.core.recorder;

interface VadDetector {
    VadEvent accept(byte[] data, int length);

    void reset();

    default void close() {

    }
}

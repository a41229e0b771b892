/*
 * Feeds fixed 960-byte frames, decoded as 480 little-endian 16-bit samples into a reused buffer,
 * to a StarburstVad and maps its state 1 to SPEECH_START and 2 to SPEECH_END. Because the buffer
 * is shared, calls must not overlap; close releases the underlying detector.
 */
package com.pellanex.sdk.core.recorder;

import com.bytedance.starburst.vad.StarburstVad;

final class StarburstVadDetector implements VadDetector {
    static final int FRAME_BYTES = 960;

    private final StarburstVad vad = new StarburstVad(new StarburstVad.Config());
    private final short[] samples = new short[480];

    public StarburstVadDetector() {}

    @Override
    public VadEvent accept(byte[] data, int length) {
        if (length != FRAME_BYTES || data.length < length) {
            throw new IllegalArgumentException("Starburst VAD requires a complete 30 ms PCM frame");
        }
        for (int index = 0; index < samples.length; index++) {
            int byteIndex = index * 2;
            samples[index] = (short) ((data[byteIndex] & 0xFF) | (data[byteIndex + 1] << 8));
        }
        int status = vad.process(samples).state;
        if (status == 1) return VadEvent.SPEECH_START;
        if (status == 2) return VadEvent.SPEECH_END;
        return VadEvent.NONE;
    }

    @Override
    public void reset() {
        vad.reset();
    }

    @Override
    public void close() {
        vad.close();
    }
}

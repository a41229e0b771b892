package com.pellanex.sdk.core.recorder;

import com.obmetor.rsvad.RSVad;

import java.util.Arrays;

final class RsVadDetector implements VadDetector {
    public RsVadDetector() {}

    @Override
    public VadEvent accept(byte[] data, int length) {
        // Only the first length bytes are passed. Status 1 maps to start and 2 to end.
        RSVad.acceptwaveform(length >= data.length ? data : Arrays.copyOf(data, length));
        int status = RSVad.vad_status();
        if (status == 1) return VadEvent.SPEECH_START;
        if (status == 2) return VadEvent.SPEECH_END;
        return VadEvent.NONE;
    }
    @Override
    public void reset() {
        RSVad.vad_status_reset();
    }
}

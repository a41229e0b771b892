package com.pellanex.sdk.core.recorder;

import com.obmetor.rsvad.RSVad;

final class RsVadDetector implements VadDetector {
    public RsVadDetector() {}

    @Override
    public VadEvent accept(byte[] data, int length) {
        // The whole array is passed, regardless of length. Status 1 maps to start and 2 to end.
        RSVad.acceptwaveform(data);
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

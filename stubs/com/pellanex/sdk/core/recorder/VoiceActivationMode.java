package com.pellanex.sdk.core.recorder;

/** Stand-in for the vendor SDK's recording start/stop mode. */
public enum VoiceActivationMode {
    /** VAD starts and ends each utterance. */
    TYPE_VAD_ACTIVATED_START_END,
    /** Only the button starts and ends recording. */
    TYPE_MANUAL_BUTTON_ONLY
}

package com.pellanex.sdk.api;

import com.pellanex.sdk.core.model.VoiceChatIntent;

/** Stand-in for the vendor SDK's realtime voice chat callback. */
public interface IVoiceChatCallback {
    void onOpen();

    void onStateChange(String state);

    /** The state of one dialog; by default handed on without the dialog id. */
    default void onStateChange(int dialogId, String state) {
        onStateChange(state);
    }

    void onAsr(int dialogId, boolean finished, String text);

    void onResponse(int dialogId, boolean finished, String text);

    void onIntent(VoiceChatIntent intent, int dialogId, String rawMessage);

    void onSpeech(int index, int dialogId, int sampleRate, byte[] data);

    void onTtsSampleRate(int dialogId, int sampleRate);

    void onAudioFileSave(String path);

    void onError(int code, String msg);
}

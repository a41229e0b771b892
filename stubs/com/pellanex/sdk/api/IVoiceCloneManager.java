package com.pellanex.sdk.api;

/** Stand-in for the vendor SDK's voice clone contract, which VoiceCloneManager implements. */
public interface IVoiceCloneManager {
    String getVoiceCloneText();

    void setVoiceCloneCallback(IVoiceCloneCallback callback);

    void startVoiceClone();

    void stopVoiceClone();
}

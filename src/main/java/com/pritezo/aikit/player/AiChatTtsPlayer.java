package com.pritezo.aikit.player;

/**
 * Plays a chat's synthesized speech (16 kHz mono 16-bit PCM) as it arrives: start(), then
 * sendData() for each chunk and sendFinish() at the end; the listener hears when the last chunk
 * has been played, or when stop() ends playback.
 */
public interface AiChatTtsPlayer {

    interface Listener {
        void onPlaybackComplete();
    }

    void start();

    void sendData(byte[] data);

    void sendFinish();

    /**
     * Drops the speech that is queued or playing without telling the listener. A player that
     * can't do so stops instead and returns false.
     */
    default boolean flush() {
        stop();
        return false;
    }

    void stop();

    boolean isStarted();

    /** Whether the device cancels the echo of the speech from what its microphone picks up. */
    void setIsSupportEcho(boolean supportEcho);

    void setListener(Listener listener);
}

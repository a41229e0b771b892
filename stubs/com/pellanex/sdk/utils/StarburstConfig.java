package com.pellanex.sdk.utils;

import java.util.HashMap;

/**
 * Stand-in for the vendor SDK's settings: the debug headers and custom prompt (shared), and the
 * sync and pre-VAD buffer switches of one SDK instance.
 */
public class StarburstConfig {
    /** Extra request headers for a debug environment; null when not debugging. */
    public static HashMap<String, String> debugConfig;
    public static String customPrompt;

    private int vadDetectMs;
    private boolean enableEmotionSync;
    private boolean enableTextSync;
    private boolean enableEarbudsSwitchSync;
    private boolean enablePreVadCacheBuffer;
    private int preVadCacheBufferMs;

    public int getVadDetectMs() { return vadDetectMs; }
    public void setVadDetectMs(int vadDetectMs) { this.vadDetectMs = vadDetectMs; }
    public boolean getEnableEmotionSync() { return enableEmotionSync; }
    public void setEnableEmotionSync(boolean enable) { this.enableEmotionSync = enable; }
    public boolean getEnableTextSync() { return enableTextSync; }
    public void setEnableTextSync(boolean enable) { this.enableTextSync = enable; }
    public boolean getEnableEarbudsSwitchSync() { return enableEarbudsSwitchSync; }
    public void setEnableEarbudsSwitchSync(boolean enable) { this.enableEarbudsSwitchSync = enable; }
    public boolean getEnablePreVadCacheBuffer() { return enablePreVadCacheBuffer; }
    public void setEnablePreVadCacheBuffer(boolean enable) { this.enablePreVadCacheBuffer = enable; }
    public int getPreVadCacheBufferMs() { return preVadCacheBufferMs; }
    public void setPreVadCacheBufferMs(int ms) { this.preVadCacheBufferMs = ms; }
}

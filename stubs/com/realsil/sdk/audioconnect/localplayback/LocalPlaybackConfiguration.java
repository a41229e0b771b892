// Stand-in for Realtek's Bluetooth SDK (not to be had): where the playback model keeps files.
package com.realsil.sdk.audioconnect.localplayback;

public final class LocalPlaybackConfiguration {
    private static final LocalPlaybackConfiguration INSTANCE = new LocalPlaybackConfiguration();
    private volatile String cacheDirPath;

    public static LocalPlaybackConfiguration getInstance() {
        return INSTANCE;
    }

    public void setCacheDirPath(String path) {
        cacheDirPath = path;
    }

    public String getCacheDirPath() {
        return cacheDirPath;
    }
}

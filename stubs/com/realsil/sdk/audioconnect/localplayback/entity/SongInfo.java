// Stand-in for Realtek's Bluetooth SDK (not to be had): a song kept on the device.
package com.realsil.sdk.audioconnect.localplayback.entity;

public class SongInfo {
    public final int songId;
    public final String songName;

    public SongInfo(int songId, String songName) {
        this.songId = songId;
        this.songName = songName;
    }

    public String getSongName() {
        return songName;
    }
}

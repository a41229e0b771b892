// Stand-in for Realtek's Bluetooth SDK (not to be had): the local playback model of a device,
// which lists, deletes and receives its songs. Requests go to the device of the connection; with
// no device reached (see PeripheralConnectionManager) a request is not sent and returns false.
package com.realsil.sdk.audioconnect.localplayback;

import android.content.Context;

import com.realsil.sdk.audioconnect.localplayback.entity.SongInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalPlaybackModelClient {

    /** The answers of the device to the model's requests. */
    public abstract static class Callback {
        public void onDeviceInfo(int sendPacketSize, int bufferCheckSize, int protocolVersion, int rwsStatus, int supportFormats) {
        }

        public void onSongList(List<SongInfo> songs) {
        }

        public void onStorage(long total, long free) {
        }

        public void onSongDeleted(SongInfo song, int status) {
        }

        public void onTransferProgress(int progress) {
        }

        public void onTransferResult(int status) {
        }
    }

    private static LocalPlaybackModelClient instance;
    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new LocalPlaybackModelClient();
        }
    }

    public static synchronized LocalPlaybackModelClient getInstance() {
        return instance;
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public boolean queryDeviceInfo() {
        return false;
    }

    public boolean querySongList() {
        return false;
    }

    public boolean queryStorage() {
        return false;
    }

    public boolean deleteSong(SongInfo song) {
        return false;
    }

    public boolean sendSong(File file, int packetSize) {
        return false;
    }
}

package com.pellanex.sdk.api;

import com.pellanex.sdk.resp.DeviceAudioFile;

import java.util.List;

/** Stand-in for the vendor SDK's device file listing callback. */
public interface IGetFileCallback {
    void onFileSend(int total, List<DeviceAudioFile> files);

    void onError(int code);
}

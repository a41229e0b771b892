package com.pellanex.sdk.api;

/** Stand-in for the vendor SDK's device audio-file download callback (status 1 downloading, 2 done with the path, 3 failed). */
public interface IFileDownLoadCallback {
    void onStatusChange(int status, String msg);

    void onProgressChange(int progress);
}

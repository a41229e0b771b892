package com.pellanex.sdk.core.image;

/** Stand-in for the vendor SDK's image conversion result callback. */
public interface ImageConvertCallback {
    void onSuccess(String taskId, String outputPath);

    void onFailure(String taskId, int errorCode, String message);
}

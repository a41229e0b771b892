package com.pellanex.sdk.api;

/** Stand-in for the vendor SDK's text-to-image contract, which TextToImageManager implements. */
public interface ITextToImageManager {
    void startTextToImage(String prompt, int count, int width, int height, ITextToImageCallback callback);

    void queryByTaskId(String taskId, ITextToImageCallback callback);

    void cancelTextToImage(String taskId);

    void release();
}

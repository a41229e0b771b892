package com.pellanex.sdk.api;

import java.util.List;

/** Stand-in for the vendor SDK's text-to-image task callback. */
public interface ITextToImageCallback {
    void onCreated(String taskId);

    void onProcessing(String taskId, int progress);

    void onSuccess(String taskId, List<String> imageUrls);

    void onError(String taskId, int errorCode, String message);

    void onCanceled(String taskId, boolean byUser);
}

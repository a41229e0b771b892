package com.pritezo.wearkit.prototb.internal.pb;

/**
 * Shared by the message and its builder; unset zoom ratios read as 0.
 */
public interface _CameraInfoOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>float zoomRatioMin = 1;</code>
     */
    float getZoomRatioMin();

    /**
     * <code>float zoomRatioMax = 2;</code>
     */
    float getZoomRatioMax();
}

/*
 * Read-only accessors shared by the offline-map auth message and its Builder, so code can read
 * fields from either.
 */
package com.pritezo.wearkit.prototb.internal.pb;

public interface _OfflineMapAuthInfoOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

    String getKey();

    /**
     * The message encodes the key as UTF-8 on each call.
     */
    com.google.protobuf.ByteString
    getKeyBytes();

    String getLicense();

    com.google.protobuf.ByteString
    getLicenseBytes();

    String getDevice();

    com.google.protobuf.ByteString
    getDeviceBytes();

    int getArea();

    String getZoom();

    com.google.protobuf.ByteString
    getZoomBytes();
}

/*
 * Read access to four string fields, shared by _TestDeviceInfo and its Builder; each field has a
 * String getter and a ByteString getter giving its UTF-8 encoding.
 */
package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public interface _TestDeviceInfoOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>string deviceName = 1;</code>
     */
    public String getDeviceName();
    /**
     * The message builds this from the stored String anew on each call.
     */
    public ByteString getDeviceNameBytes();

    /**
     * <code>string bluetoothName = 2;</code>
     */
    public String getBluetoothName();
    public ByteString getBluetoothNameBytes();

    /**
     * <code>string model = 3;</code>
     */
    public String getModel();
    public ByteString getModelBytes();

    /**
     * <code>string version = 4;</code>
     */
    public String getVersion();
    public ByteString getVersionBytes();
}

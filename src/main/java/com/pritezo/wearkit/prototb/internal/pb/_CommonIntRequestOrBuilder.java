/*
 * Gives read access to the int value, shared by the request message and its builder.
 */
package com.pritezo.wearkit.prototb.internal.pb;

public interface _CommonIntRequestOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>int32 value = 1;</code>
     */
    int getValue();
}

package com.pritezo.wearkit.prototb.internal.pb;

/**
 * Shared by message and builder. No field tracks presence, so unset ints read 0. getTextBytes
 * encodes text as UTF-8 anew on each call.
 */
public interface _AiResultOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>int32 type = 1;</code>
     */
    int getType();

    /**
     * <code>int32 error = 2;</code>
     */
    int getError();

    /**
     * <code>string text = 3;</code>
     *
     * @return The text.
     */
    java.lang.String getText();

    /**
     * <code>string text = 3;</code>
     *
     * @return The bytes for text.
     */
    com.google.protobuf.ByteString
    getTextBytes();

    /**
     * <code>int32 isCompleted = 4;</code>
     *
     * @return The isCompleted.
     */
    int getIsCompleted();
}

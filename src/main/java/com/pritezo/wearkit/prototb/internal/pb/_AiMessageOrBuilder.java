package com.pritezo.wearkit.prototb.internal.pb;

/**
 * Shared by message and builder. getShape never returns null, so only hasShape tells whether shape
 * was set.
 */
public interface _AiMessageOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>_Shape shape = 2;</code>
     */
    boolean hasShape();

    /**
     * <code>_Shape shape = 2;</code>
     */
    _Shape getShape();

    /**
     * <code>int32 type = 1;</code>
     */
    int getType();

    /**
     * <code>int32 langSrc = 3;</code>
     */
    int getLangSrc();

    /**
     * <code>int32 langDst = 4;</code>
     */
    int getLangDst();
}

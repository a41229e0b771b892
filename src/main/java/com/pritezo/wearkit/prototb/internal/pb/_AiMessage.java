package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.GeneratedMessageLite;

public final class _AiMessage extends
        GeneratedMessageLite<_AiMessage, _AiMessage.Builder> implements
        _AiMessageOrBuilder {
    private _AiMessage() {
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    _AiMessage, Builder> implements
            _AiMessageOrBuilder {
        // Construct using _AiMessage.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        /**
         * <code>_Shape shape = 2;</code>
         */
        @java.lang.Override
        public boolean hasShape() {
            return instance.hasShape();
        }

        /**
         * <code>_Shape shape = 2;</code>
         */
        @java.lang.Override
        public _Shape getShape() {
            return instance.getShape();
        }

        /**
         * <code>_Shape shape = 2;</code>
         */
        public Builder setShape(_Shape value) {
            copyOnWrite();
            instance.setShape(value);
            return this;
        }

        /**
         * <code>_Shape shape = 2;</code>
         */
        public Builder setShape(_Shape.Builder builderForValue) {
            copyOnWrite();
            instance.setShape(builderForValue.build());
            return this;
        }

        /**
         * <code>_Shape shape = 2;</code>
         */
        public Builder mergeShape(_Shape value) {
            copyOnWrite();
            instance.mergeShape(value);
            return this;
        }

        /**
         * <code>_Shape shape = 2;</code>
         */
        public Builder clearShape() {
            copyOnWrite();
            instance.clearShape();
            return this;
        }

        /**
         * <code>int32 type = 1;</code>
         */
        @java.lang.Override
        public int getType() {
            return instance.getType();
        }

        /**
         * <code>int32 type = 1;</code>
         */
        public Builder setType(int value) {
            copyOnWrite();
            instance.setType(value);
            return this;
        }

        /**
         * <code>int32 type = 1;</code>
         */
        public Builder clearType() {
            copyOnWrite();
            instance.clearType();
            return this;
        }

        /**
         * <code>int32 langSrc = 3;</code>
         */
        @java.lang.Override
        public int getLangSrc() {
            return instance.getLangSrc();
        }

        /**
         * <code>int32 langSrc = 3;</code>
         */
        public Builder setLangSrc(int value) {
            copyOnWrite();
            instance.setLangSrc(value);
            return this;
        }

        /**
         * <code>int32 langSrc = 3;</code>
         */
        public Builder clearLangSrc() {
            copyOnWrite();
            instance.clearLangSrc();
            return this;
        }

        /**
         * <code>int32 langDst = 4;</code>
         */
        @java.lang.Override
        public int getLangDst() {
            return instance.getLangDst();
        }

        /**
         * <code>int32 langDst = 4;</code>
         */
        public Builder setLangDst(int value) {
            copyOnWrite();
            instance.setLangDst(value);
            return this;
        }

        /**
         * <code>int32 langDst = 4;</code>
         */
        public Builder clearLangDst() {
            copyOnWrite();
            instance.clearLangDst();
            return this;
        }

    }

    @java.lang.Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new _AiMessage();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "bitField0_",
                        "type_",
                        "shape_",
                        "langSrc_",
                        "langDst_",
                };
                String info =
                        "\u0000\u0004\u0000\u0001\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0004\u0002\u1009\u0000\u0003\u0004\u0004\u0004";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<_AiMessage> parser = PARSER;
                if (parser == null) {
                    synchronized (_AiMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<_AiMessage>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                break;
            }
        }
        throw null;
    }

    private static final _AiMessage DEFAULT_INSTANCE;

    static {
        _AiMessage defaultInstance = new _AiMessage();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                _AiMessage.class, defaultInstance);
    }

    public static _AiMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<_AiMessage> PARSER;

    public static com.google.protobuf.Parser<_AiMessage> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private int bitField0_;
    public static final int SHAPE_FIELD_NUMBER = 2;
    private _Shape shape_;

    /**
     * <code>_Shape shape = 2;</code>
     */
    @java.lang.Override
    public boolean hasShape() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>_Shape shape = 2;</code>
     */
    @java.lang.Override
    public _Shape getShape() {
        return shape_ == null ? _Shape.getDefaultInstance() : shape_;
    }

    /**
     * <code>_Shape shape = 2;</code>
     */
    private void setShape(_Shape value) {
        value.getClass();
        shape_ = value;
        bitField0_ |= 0x00000001;
    }

    /**
     * <code>_Shape shape = 2;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeShape(_Shape value) {
        value.getClass();
        if (shape_ != null &&
                shape_ != _Shape.getDefaultInstance()) {
            shape_ =
                    _Shape.newBuilder(shape_).mergeFrom(value).buildPartial();
        } else {
            shape_ = value;
        }
        bitField0_ |= 0x00000001;
    }

    /**
     * <code>_Shape shape = 2;</code>
     */
    private void clearShape() {
        shape_ = null;
        bitField0_ = (bitField0_ & ~0x00000001);
    }

    public static final int TYPE_FIELD_NUMBER = 1;
    private int type_;

    /**
     * <code>int32 type = 1;</code>
     */
    @java.lang.Override
    public int getType() {
        return type_;
    }

    /**
     * <code>int32 type = 1;</code>
     */
    private void setType(int value) {

        type_ = value;
    }

    /**
     * <code>int32 type = 1;</code>
     */
    private void clearType() {

        type_ = 0;
    }

    public static final int LANGSRC_FIELD_NUMBER = 3;
    private int langSrc_;

    /**
     * <code>int32 langSrc = 3;</code>
     */
    @java.lang.Override
    public int getLangSrc() {
        return langSrc_;
    }

    /**
     * <code>int32 langSrc = 3;</code>
     */
    private void setLangSrc(int value) {

        langSrc_ = value;
    }

    /**
     * <code>int32 langSrc = 3;</code>
     */
    private void clearLangSrc() {

        langSrc_ = 0;
    }

    public static final int LANGDST_FIELD_NUMBER = 4;
    private int langDst_;

    /**
     * <code>int32 langDst = 4;</code>
     */
    @java.lang.Override
    public int getLangDst() {
        return langDst_;
    }

    /**
     * <code>int32 langDst = 4;</code>
     */
    private void setLangDst(int value) {

        langDst_ = value;
    }

    /**
     * <code>int32 langDst = 4;</code>
     */
    private void clearLangDst() {

        langDst_ = 0;
    }

    public static _AiMessage parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _AiMessage parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _AiMessage parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _AiMessage parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _AiMessage parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _AiMessage parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _AiMessage parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static _AiMessage parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _AiMessage parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _AiMessage parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _AiMessage parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static _AiMessage parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_AiMessage prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

}

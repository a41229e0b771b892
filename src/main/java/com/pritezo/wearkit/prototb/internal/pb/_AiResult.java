package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.GeneratedMessageLite;

public final class _AiResult extends
        GeneratedMessageLite<_AiResult, _AiResult.Builder> implements
        _AiResultOrBuilder {
    private _AiResult() {
        text_ = "";
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    _AiResult, Builder> implements
            _AiResultOrBuilder {
        // Construct using _AiResult.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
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
         * <code>int32 error = 2;</code>
         */
        @java.lang.Override
        public int getError() {
            return instance.getError();
        }

        /**
         * <code>int32 error = 2;</code>
         */
        public Builder setError(int value) {
            copyOnWrite();
            instance.setError(value);
            return this;
        }

        /**
         * <code>int32 error = 2;</code>
         */
        public Builder clearError() {
            copyOnWrite();
            instance.clearError();
            return this;
        }

        /**
         * <code>string text = 3;</code>
         *
         * @return The text.
         */
        @java.lang.Override
        public java.lang.String getText() {
            return instance.getText();
        }

        /**
         * <code>string text = 3;</code>
         *
         * @return The bytes for text.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
        getTextBytes() {
            return instance.getTextBytes();
        }

        /**
         * <code>string text = 3;</code>
         *
         * @param value The text to set.
         * @return This builder for chaining.
         */
        public Builder setText(
                java.lang.String value) {
            copyOnWrite();
            instance.setText(value);
            return this;
        }

        /**
         * <code>string text = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearText() {
            copyOnWrite();
            instance.clearText();
            return this;
        }

        /**
         * <code>string text = 3;</code>
         *
         * @param value The bytes for text to set.
         * @return This builder for chaining.
         */
        public Builder setTextBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setTextBytes(value);
            return this;
        }

        /**
         * <code>int32 isCompleted = 4;</code>
         *
         * @return The isCompleted.
         */
        @java.lang.Override
        public int getIsCompleted() {
            return instance.getIsCompleted();
        }

        /**
         * <code>int32 isCompleted = 4;</code>
         *
         * @param value The isCompleted to set.
         * @return This builder for chaining.
         */
        public Builder setIsCompleted(int value) {
            copyOnWrite();
            instance.setIsCompleted(value);
            return this;
        }

        /**
         * <code>int32 isCompleted = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearIsCompleted() {
            copyOnWrite();
            instance.clearIsCompleted();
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
                return new _AiResult();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "type_",
                        "error_",
                        "text_",
                        "isCompleted_",
                };
                String info =
                        "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0004\u0002\u0004\u0003\u0208\u0004\u0004";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<_AiResult> parser = PARSER;
                if (parser == null) {
                    synchronized (_AiResult.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<_AiResult>(DEFAULT_INSTANCE);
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

    private static final _AiResult DEFAULT_INSTANCE;

    static {
        _AiResult defaultInstance = new _AiResult();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                _AiResult.class, defaultInstance);
    }

    public static _AiResult getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<_AiResult> PARSER;

    public static com.google.protobuf.Parser<_AiResult> parser() {
        return DEFAULT_INSTANCE.getParserForType();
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

    public static final int ERROR_FIELD_NUMBER = 2;
    private int error_;

    /**
     * <code>int32 error = 2;</code>
     */
    @java.lang.Override
    public int getError() {
        return error_;
    }

    /**
     * <code>int32 error = 2;</code>
     */
    private void setError(int value) {

        error_ = value;
    }

    /**
     * <code>int32 error = 2;</code>
     */
    private void clearError() {

        error_ = 0;
    }

    public static final int TEXT_FIELD_NUMBER = 3;
    private java.lang.String text_;

    /**
     * <code>string text = 3;</code>
     *
     * @return The text.
     */
    @java.lang.Override
    public java.lang.String getText() {
        return text_;
    }

    /**
     * <code>string text = 3;</code>
     *
     * @return The bytes for text.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
    getTextBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(text_);
    }

    /**
     * <code>string text = 3;</code>
     *
     * @param value The text to set.
     */
    private void setText(
            java.lang.String value) {
        value.getClass();

        text_ = value;
    }

    /**
     * <code>string text = 3;</code>
     */
    private void clearText() {

        text_ = getDefaultInstance().getText();
    }

    /**
     * <code>string text = 3;</code>
     *
     * @param value The bytes for text to set.
     */
    private void setTextBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        text_ = value.toStringUtf8();

    }

    public static final int ISCOMPLETED_FIELD_NUMBER = 4;
    private int isCompleted_;

    /**
     * <code>int32 isCompleted = 4;</code>
     *
     * @return The isCompleted.
     */
    @java.lang.Override
    public int getIsCompleted() {
        return isCompleted_;
    }

    /**
     * <code>int32 isCompleted = 4;</code>
     *
     * @param value The isCompleted to set.
     */
    private void setIsCompleted(int value) {

        isCompleted_ = value;
    }

    /**
     * <code>int32 isCompleted = 4;</code>
     */
    private void clearIsCompleted() {

        isCompleted_ = 0;
    }

    public static _AiResult parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _AiResult parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _AiResult parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _AiResult parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _AiResult parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _AiResult parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _AiResult parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static _AiResult parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _AiResult parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _AiResult parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _AiResult parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static _AiResult parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_AiResult prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

}

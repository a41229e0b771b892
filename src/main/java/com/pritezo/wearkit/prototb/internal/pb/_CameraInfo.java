package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.GeneratedMessageLite;

public final class _CameraInfo extends
        GeneratedMessageLite<_CameraInfo, _CameraInfo.Builder> implements
        _CameraInfoOrBuilder {
    private _CameraInfo() {
    }

    public static final int ZOOMRATIOMIN_FIELD_NUMBER = 1;
    public static final int ZOOMRATIOMAX_FIELD_NUMBER = 2;
    private float zoomRatioMin_ = 0F;
    private float zoomRatioMax_ = 0F;

    /**
     * <code>float zoomRatioMin = 1;</code>
     */
    @Override
    public float getZoomRatioMin() {
        return zoomRatioMin_;
    }

    private void setZoomRatioMin(float value) {

        zoomRatioMin_ = value;
    }

    private void clearZoomRatioMin() {

        zoomRatioMin_ = 0F;
    }

    /**
     * <code>float zoomRatioMax = 2;</code>
     */
    @Override
    public float getZoomRatioMax() {
        return zoomRatioMax_;
    }

    private void setZoomRatioMax(float value) {

        zoomRatioMax_ = value;
    }

    private void clearZoomRatioMax() {

        zoomRatioMax_ = 0F;
    }

    public static _CameraInfo parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _CameraInfo parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _CameraInfo parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _CameraInfo parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _CameraInfo parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _CameraInfo parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _CameraInfo parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _CameraInfo parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _CameraInfo parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _CameraInfo parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _CameraInfo parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _CameraInfo parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_CameraInfo prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    _CameraInfo, Builder> implements
            _CameraInfoOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>float zoomRatioMin = 1;</code>
         */
        @Override
        public float getZoomRatioMin() {
            return instance.getZoomRatioMin();
        }

        /**
         * <code>float zoomRatioMin = 1;</code>
         */
        public Builder setZoomRatioMin(float value) {
            copyOnWrite();
            instance.setZoomRatioMin(value);
            return this;
        }

        /**
         * <code>float zoomRatioMin = 1;</code>
         */
        public Builder clearZoomRatioMin() {
            copyOnWrite();
            instance.clearZoomRatioMin();
            return this;
        }

        /**
         * <code>float zoomRatioMax = 2;</code>
         */
        @Override
        public float getZoomRatioMax() {
            return instance.getZoomRatioMax();
        }

        /**
         * <code>float zoomRatioMax = 2;</code>
         */
        public Builder setZoomRatioMax(float value) {
            copyOnWrite();
            instance.setZoomRatioMax(value);
            return this;
        }

        /**
         * <code>float zoomRatioMax = 2;</code>
         */
        public Builder clearZoomRatioMax() {
            copyOnWrite();
            instance.clearZoomRatioMax();
            return this;
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new _CameraInfo();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "zoomRatioMin_",
                        "zoomRatioMax_",
                };
                String info =
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0001"
                                + "\u0002\u0001";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<_CameraInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (_CameraInfo.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<_CameraInfo>(
                                    DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
        }
        throw new NullPointerException();
    }


    private static final _CameraInfo DEFAULT_INSTANCE;

    static {
        _CameraInfo defaultInstance = new _CameraInfo();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                _CameraInfo.class, defaultInstance);
    }

    public static _CameraInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<_CameraInfo> PARSER;

    public static com.google.protobuf.Parser<_CameraInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

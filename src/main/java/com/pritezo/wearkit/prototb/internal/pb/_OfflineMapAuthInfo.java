package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.GeneratedMessageLite;

public final class _OfflineMapAuthInfo extends
        GeneratedMessageLite<_OfflineMapAuthInfo, _OfflineMapAuthInfo.Builder> implements _OfflineMapAuthInfoOrBuilder {
    private _OfflineMapAuthInfo() {
        key_ = "";
        license_ = "";
        device_ = "";
        zoom_ = "";
    }

    public static final int KEY_FIELD_NUMBER = 1;
    private String key_;

    @Override
    public String getKey() {
        return key_;
    }

    @Override
    public com.google.protobuf.ByteString
    getKeyBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(key_);
    }

    private void setKey(
            String value) {
        value.getClass();

        key_ = value;
    }

    private void clearKey() {

        key_ = getDefaultInstance().getKey();
    }

    private void setKeyBytes(
            com.google.protobuf.ByteString value) {
        com.google.protobuf.GeneratedMessageLite.checkByteStringIsUtf8(value);

        key_ = value.toStringUtf8();

    }

    public static final int LICENSE_FIELD_NUMBER = 2;
    private String license_;

    @Override
    public String getLicense() {
        return license_;
    }

    @Override
    public com.google.protobuf.ByteString
    getLicenseBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(license_);
    }

    private void setLicense(
            String value) {
        value.getClass();

        license_ = value;
    }

    private void clearLicense() {

        license_ = getDefaultInstance().getLicense();
    }

    private void setLicenseBytes(
            com.google.protobuf.ByteString value) {
        com.google.protobuf.GeneratedMessageLite.checkByteStringIsUtf8(value);

        license_ = value.toStringUtf8();

    }

    public static final int DEVICE_FIELD_NUMBER = 3;
    private String device_;

    @Override
    public String getDevice() {
        return device_;
    }

    @Override
    public com.google.protobuf.ByteString
    getDeviceBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(device_);
    }

    private void setDevice(
            String value) {
        value.getClass();

        device_ = value;
    }

    private void clearDevice() {

        device_ = getDefaultInstance().getDevice();
    }

    private void setDeviceBytes(
            com.google.protobuf.ByteString value) {
        com.google.protobuf.GeneratedMessageLite.checkByteStringIsUtf8(value);

        device_ = value.toStringUtf8();

    }

    public static final int AREA_FIELD_NUMBER = 4;
    private int area_;

    @Override
    public int getArea() {
        return area_;
    }

    private void setArea(int value) {

        area_ = value;
    }

    private void clearArea() {

        area_ = 0;
    }

    public static final int ZOOM_FIELD_NUMBER = 5;
    private String zoom_;

    @Override
    public String getZoom() {
        return zoom_;
    }

    @Override
    public com.google.protobuf.ByteString
    getZoomBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(zoom_);
    }

    private void setZoom(
            String value) {
        value.getClass();

        zoom_ = value;
    }

    private void clearZoom() {

        zoom_ = getDefaultInstance().getZoom();
    }

    private void setZoomBytes(
            com.google.protobuf.ByteString value) {
        com.google.protobuf.GeneratedMessageLite.checkByteStringIsUtf8(value);

        zoom_ = value.toStringUtf8();

    }

    public static _OfflineMapAuthInfo parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _OfflineMapAuthInfo parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _OfflineMapAuthInfo parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _OfflineMapAuthInfo parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _OfflineMapAuthInfo parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _OfflineMapAuthInfo parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _OfflineMapAuthInfo parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static _OfflineMapAuthInfo parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _OfflineMapAuthInfo parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _OfflineMapAuthInfo parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _OfflineMapAuthInfo parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static _OfflineMapAuthInfo parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_OfflineMapAuthInfo prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    _OfflineMapAuthInfo, Builder> implements
            _OfflineMapAuthInfoOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        @Override
        public String getKey() {
            return instance.getKey();
        }

        @Override
        public com.google.protobuf.ByteString
        getKeyBytes() {
            return instance.getKeyBytes();
        }

        public Builder setKey(
                String value) {
            copyOnWrite();
            instance.setKey(value);
            return this;
        }

        public Builder clearKey() {
            copyOnWrite();
            instance.clearKey();
            return this;
        }

        public Builder setKeyBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setKeyBytes(value);
            return this;
        }

        @Override
        public String getLicense() {
            return instance.getLicense();
        }

        @Override
        public com.google.protobuf.ByteString
        getLicenseBytes() {
            return instance.getLicenseBytes();
        }

        public Builder setLicense(
                String value) {
            copyOnWrite();
            instance.setLicense(value);
            return this;
        }

        public Builder clearLicense() {
            copyOnWrite();
            instance.clearLicense();
            return this;
        }

        public Builder setLicenseBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setLicenseBytes(value);
            return this;
        }

        @Override
        public String getDevice() {
            return instance.getDevice();
        }

        @Override
        public com.google.protobuf.ByteString
        getDeviceBytes() {
            return instance.getDeviceBytes();
        }

        public Builder setDevice(
                String value) {
            copyOnWrite();
            instance.setDevice(value);
            return this;
        }

        public Builder clearDevice() {
            copyOnWrite();
            instance.clearDevice();
            return this;
        }

        public Builder setDeviceBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setDeviceBytes(value);
            return this;
        }

        @Override
        public int getArea() {
            return instance.getArea();
        }

        public Builder setArea(int value) {
            copyOnWrite();
            instance.setArea(value);
            return this;
        }

        public Builder clearArea() {
            copyOnWrite();
            instance.clearArea();
            return this;
        }

        @Override
        public String getZoom() {
            return instance.getZoom();
        }

        @Override
        public com.google.protobuf.ByteString
        getZoomBytes() {
            return instance.getZoomBytes();
        }

        public Builder setZoom(
                String value) {
            copyOnWrite();
            instance.setZoom(value);
            return this;
        }

        public Builder clearZoom() {
            copyOnWrite();
            instance.clearZoom();
            return this;
        }

        public Builder setZoomBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setZoomBytes(value);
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
                return new _OfflineMapAuthInfo();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                // Field names and the encoded field layout read by the lite runtime
                Object[] objects = new Object[]{
                        "key_",
                        "license_",
                        "device_",
                        "area_",
                        "zoom_",
                };
                String info =
                        "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0000\u0000\u0001Ȉ\u0002Ȉ\u0003Ȉ\u0004\u0004\u0005" +
                                "Ȉ";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<_OfflineMapAuthInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (_OfflineMapAuthInfo.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<_OfflineMapAuthInfo>(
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
            case SET_MEMOIZED_IS_INITIALIZED: {
                break;
            }
        }
        throw null;
    }


    private static final _OfflineMapAuthInfo DEFAULT_INSTANCE;

    static {
        _OfflineMapAuthInfo defaultInstance = new _OfflineMapAuthInfo();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                _OfflineMapAuthInfo.class, defaultInstance);
    }

    public static _OfflineMapAuthInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<_OfflineMapAuthInfo> PARSER;

    public static com.google.protobuf.Parser<_OfflineMapAuthInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

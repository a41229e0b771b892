package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class _TestDeviceInfo extends GeneratedMessageLite<_TestDeviceInfo, _TestDeviceInfo.Builder> implements _TestDeviceInfoOrBuilder {


    private String deviceName_ = "";
    public static final int DEVICENAME_FIELD_NUMBER = 1;
    private String bluetoothName_ = "";
    public static final int BLUETOOTHNAME_FIELD_NUMBER = 2;
    private String model_ = "";
    public static final int MODEL_FIELD_NUMBER = 3;
    private String version_ = "";
    public static final int VERSION_FIELD_NUMBER = 4;

    private _TestDeviceInfo() {}

    @Override
    public String getDeviceName() {
        return deviceName_;
    }

    @Override
    public ByteString getDeviceNameBytes() {
        return ByteString.copyFromUtf8(deviceName_);
    }

    private void setDeviceName(String value) {
        value.getClass();

        deviceName_ = value;
    }

    private void setDeviceNameBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        deviceName_ = value.toStringUtf8();
    }

    private void clearDeviceName() {

        deviceName_ = getDefaultInstance().getDeviceName();
    }


    @Override
    public String getBluetoothName() {
        return bluetoothName_;
    }

    @Override
    public ByteString getBluetoothNameBytes() {
        return ByteString.copyFromUtf8(bluetoothName_);
    }

    private void setBluetoothName(String value) {
        value.getClass();

        bluetoothName_ = value;
    }

    private void setBluetoothNameBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        bluetoothName_ = value.toStringUtf8();
    }

    private void clearBluetoothName() {

        bluetoothName_ = getDefaultInstance().getBluetoothName();
    }


    @Override
    public String getModel() {
        return model_;
    }

    @Override
    public ByteString getModelBytes() {
        return ByteString.copyFromUtf8(model_);
    }

    private void setModel(String value) {
        value.getClass();

        model_ = value;
    }

    private void setModelBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        model_ = value.toStringUtf8();
    }

    private void clearModel() {

        model_ = getDefaultInstance().getModel();
    }


    @Override
    public String getVersion() {
        return version_;
    }

    @Override
    public ByteString getVersionBytes() {
        return ByteString.copyFromUtf8(version_);
    }

    private void setVersion(String value) {
        value.getClass();

        version_ = value;
    }

    private void setVersionBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        version_ = value.toStringUtf8();
    }

    private void clearVersion() {

        version_ = getDefaultInstance().getVersion();
    }







    public static _TestDeviceInfo parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE,data,extensionRegistry);
    }

    public static _TestDeviceInfo parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE,data);
    }

    public static _TestDeviceInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE,data,extensionRegistry);
    }

    public static _TestDeviceInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _TestDeviceInfo parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _TestDeviceInfo parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _TestDeviceInfo parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _TestDeviceInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _TestDeviceInfo parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _TestDeviceInfo parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static _TestDeviceInfo parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _TestDeviceInfo parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_TestDeviceInfo prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<_TestDeviceInfo, Builder> implements
            _TestDeviceInfoOrBuilder {

        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        @Override
        public String getDeviceName() {
            return instance.getDeviceName();
        }

        @Override
        public ByteString getDeviceNameBytes() {
            return instance.getDeviceNameBytes();
        }

        public Builder setDeviceName(String value) {
            copyOnWrite();
            instance.setDeviceName(value);
            return this;
        }

        public Builder setDeviceNameBytes(ByteString value) {
            copyOnWrite();
            instance.setDeviceNameBytes(value);
            return this;
        }

        public Builder clearDeviceName() {
            copyOnWrite();
            instance.clearDeviceName();
            return this;
        }


        @Override
        public String getBluetoothName() {
            return instance.getBluetoothName();
        }

        @Override
        public ByteString getBluetoothNameBytes() {
            return instance.getBluetoothNameBytes();
        }

        public Builder setBluetoothName(String value) {
            copyOnWrite();
            instance.setBluetoothName(value);
            return this;
        }

        public Builder setBluetoothNameBytes(ByteString value) {
            copyOnWrite();
            instance.setBluetoothNameBytes(value);
            return this;
        }

        public Builder clearBluetoothName() {
            copyOnWrite();
            instance.clearBluetoothName();
            return this;
        }


        @Override
        public String getModel() {
            return instance.getModel();
        }

        @Override
        public ByteString getModelBytes() {
            return instance.getModelBytes();
        }

        public Builder setModel(String value) {
            copyOnWrite();
            instance.setModel(value);
            return this;
        }

        public Builder setModelBytes(ByteString value) {
            copyOnWrite();
            instance.setModelBytes(value);
            return this;
        }

        public Builder clearModel() {
            copyOnWrite();
            instance.clearModel();
            return this;
        }


        @Override
        public String getVersion() {
            return instance.getVersion();
        }

        @Override
        public ByteString getVersionBytes() {
            return instance.getVersionBytes();
        }

        public Builder setVersion(String value) {
            copyOnWrite();
            instance.setVersion(value);
            return this;
        }

        public Builder setVersionBytes(ByteString value) {
            copyOnWrite();
            instance.setVersionBytes(value);
            return this;
        }

        public Builder clearVersion() {
            copyOnWrite();
            instance.clearVersion();
            return this;
        }
    }
    @Override
    @SuppressWarnings({"unchecked"})
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new _TestDeviceInfo();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "deviceName_",
                        "bluetoothName_",
                        "model_",
                        "version_",
                };
                String info =
                        "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0208\u0002\u0208" +
                                "\u0003\u0208\u0004\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<_TestDeviceInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (_TestDeviceInfo.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<_TestDeviceInfo>(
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



    private static final _TestDeviceInfo DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new _TestDeviceInfo();


        GeneratedMessageLite.registerDefaultInstance(
                _TestDeviceInfo.class, DEFAULT_INSTANCE);
    }

    public static _TestDeviceInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<_TestDeviceInfo> PARSER;

    public static com.google.protobuf.Parser<_TestDeviceInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

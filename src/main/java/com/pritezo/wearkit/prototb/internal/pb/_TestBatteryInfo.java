package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class _TestBatteryInfo extends GeneratedMessageLite<_TestBatteryInfo, _TestBatteryInfo.Builder> implements _TestBatteryInfoOrBuilder {


    private int percent_;
    public static final int PERCENT_FIELD_NUMBER = 1;
    private int charging_;
    public static final int CHARGING_FIELD_NUMBER = 2;
    private int voltage_;
    public static final int VOLTAGE_FIELD_NUMBER = 3;

    private _TestBatteryInfo() {}

    @Override
    public int getPercent() {
        return percent_;
    }

    private void setPercent(int value) {

        percent_ = value;
    }

    private void clearPercent() {

        percent_ = 0;
    }


    @Override
    public int getCharging() {
        return charging_;
    }

    private void setCharging(int value) {

        charging_ = value;
    }

    private void clearCharging() {

        charging_ = 0;
    }


    @Override
    public int getVoltage() {
        return voltage_;
    }

    private void setVoltage(int value) {

        voltage_ = value;
    }

    private void clearVoltage() {

        voltage_ = 0;
    }







    public static _TestBatteryInfo parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE,data,extensionRegistry);
    }

    public static _TestBatteryInfo parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE,data);
    }

    public static _TestBatteryInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE,data,extensionRegistry);
    }

    public static _TestBatteryInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _TestBatteryInfo parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _TestBatteryInfo parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _TestBatteryInfo parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _TestBatteryInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _TestBatteryInfo parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _TestBatteryInfo parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static _TestBatteryInfo parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _TestBatteryInfo parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_TestBatteryInfo prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<_TestBatteryInfo, Builder> implements
            _TestBatteryInfoOrBuilder {

        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        @Override
        public int getPercent() {
            return instance.getPercent();
        }

        public Builder setPercent(int value) {
            copyOnWrite();
            instance.setPercent(value);
            return this;
        }

        public Builder clearPercent() {
            copyOnWrite();
            instance.clearPercent();
            return this;
        }

        @Override
        public int getCharging() {
            return instance.getCharging();
        }

        public Builder setCharging(int value) {
            copyOnWrite();
            instance.setCharging(value);
            return this;
        }

        public Builder clearCharging() {
            copyOnWrite();
            instance.clearCharging();
            return this;
        }

        @Override
        public int getVoltage() {
            return instance.getVoltage();
        }

        public Builder setVoltage(int value) {
            copyOnWrite();
            instance.setVoltage(value);
            return this;
        }

        public Builder clearVoltage() {
            copyOnWrite();
            instance.clearVoltage();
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
                return new _TestBatteryInfo();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "percent_",
                        "charging_",
                        "voltage_",
                };
                String info =
                        "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0004\u0002\u0004\u0003\u0004";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<_TestBatteryInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (_TestBatteryInfo.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<_TestBatteryInfo>(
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



    private static final _TestBatteryInfo DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new _TestBatteryInfo();


        GeneratedMessageLite.registerDefaultInstance(
                _TestBatteryInfo.class, DEFAULT_INSTANCE);
    }

    public static _TestBatteryInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<_TestBatteryInfo> PARSER;

    public static com.google.protobuf.Parser<_TestBatteryInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

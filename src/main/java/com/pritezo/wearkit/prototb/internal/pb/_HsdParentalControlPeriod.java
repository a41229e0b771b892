package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class _HsdParentalControlPeriod extends
        GeneratedMessageLite<_HsdParentalControlPeriod, _HsdParentalControlPeriod.Builder> implements
        _HsdParentalControlPeriodOrBuilder {
    private static final _HsdParentalControlPeriod DEFAULT_INSTANCE;
    public static final int END_FIELD_NUMBER = 2;
    private static volatile Parser<_HsdParentalControlPeriod> PARSER = null;
    public static final int REPEAT_FIELD_NUMBER = 3;
    public static final int START_FIELD_NUMBER = 1;
    private int end_;
    private int repeat_;
    private int start_;

    private _HsdParentalControlPeriod() {
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdParentalControlPeriodOrBuilder
    public int getStart() {
        return this.start_;
    }

    private void setStart(int i) {
        this.start_ = i;
    }

    private void clearStart() {
        this.start_ = 0;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdParentalControlPeriodOrBuilder
    public int getEnd() {
        return this.end_;
    }

    private void setEnd(int i) {
        this.end_ = i;
    }

    private void clearEnd() {
        this.end_ = 0;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdParentalControlPeriodOrBuilder
    public int getRepeat() {
        return this.repeat_;
    }

    private void setRepeat(int i) {
        this.repeat_ = i;
    }

    private void clearRepeat() {
        this.repeat_ = 0;
    }

    public static _HsdParentalControlPeriod parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (_HsdParentalControlPeriod) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static _HsdParentalControlPeriod parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return (_HsdParentalControlPeriod) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
    }

    public static _HsdParentalControlPeriod parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return (_HsdParentalControlPeriod) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static _HsdParentalControlPeriod parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return (_HsdParentalControlPeriod) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
    }

    public static _HsdParentalControlPeriod parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
        return (_HsdParentalControlPeriod) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
    }

    public static _HsdParentalControlPeriod parseFrom(byte[] bytes, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return (_HsdParentalControlPeriod) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionRegistryLite);
    }

    public static _HsdParentalControlPeriod parseFrom(InputStream inputStream) throws IOException {
        return (_HsdParentalControlPeriod) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static _HsdParentalControlPeriod parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return (_HsdParentalControlPeriod) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static _HsdParentalControlPeriod parseDelimitedFrom(InputStream inputStream) throws IOException {
        return (_HsdParentalControlPeriod) parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static _HsdParentalControlPeriod parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return (_HsdParentalControlPeriod) parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static _HsdParentalControlPeriod parseFrom(CodedInputStream codedInputStream) throws IOException {
        return (_HsdParentalControlPeriod) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
    }

    public static _HsdParentalControlPeriod parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return (_HsdParentalControlPeriod) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_HsdParentalControlPeriod _hsdParentalControlPeriod) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(_hsdParentalControlPeriod);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<_HsdParentalControlPeriod, Builder> implements _HsdParentalControlPeriodOrBuilder {
        private Builder() {
            super(_HsdParentalControlPeriod.DEFAULT_INSTANCE);
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdParentalControlPeriodOrBuilder
        public int getStart() {
            return ((_HsdParentalControlPeriod) this.instance).getStart();
        }

        public Builder setStart(int i) {
            copyOnWrite();
            ((_HsdParentalControlPeriod) this.instance).setStart(i);
            return this;
        }

        public Builder clearStart() {
            copyOnWrite();
            ((_HsdParentalControlPeriod) this.instance).clearStart();
            return this;
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdParentalControlPeriodOrBuilder
        public int getEnd() {
            return ((_HsdParentalControlPeriod) this.instance).getEnd();
        }

        public Builder setEnd(int i) {
            copyOnWrite();
            ((_HsdParentalControlPeriod) this.instance).setEnd(i);
            return this;
        }

        public Builder clearEnd() {
            copyOnWrite();
            ((_HsdParentalControlPeriod) this.instance).clearEnd();
            return this;
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdParentalControlPeriodOrBuilder
        public int getRepeat() {
            return ((_HsdParentalControlPeriod) this.instance).getRepeat();
        }

        public Builder setRepeat(int i) {
            copyOnWrite();
            ((_HsdParentalControlPeriod) this.instance).setRepeat(i);
            return this;
        }

        public Builder clearRepeat() {
            copyOnWrite();
            ((_HsdParentalControlPeriod) this.instance).clearRepeat();
            return this;
        }
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object obj, Object obj2) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new _HsdParentalControlPeriod();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO: {
                Object[] objects = {"start_", "end_", "repeat_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\0\u0003\0\0\u0001\u0003\u0003\0\0\0\u0001\u0004\u0002\u0004\u0003\u0004", objects);
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                // Lazily create the shared parser with double-checked locking
                Parser<_HsdParentalControlPeriod> parser = PARSER;
                if (parser == null) {
                    synchronized (_HsdParentalControlPeriod.class) {
                        Parser<_HsdParentalControlPeriod> lockedParser = PARSER;
                        if (lockedParser == null) {
                            lockedParser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = lockedParser;
                        }
                        return lockedParser;
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            default:
                throw null;
        }
    }

    static {
        _HsdParentalControlPeriod _hsdParentalControlPeriod = new _HsdParentalControlPeriod();
        DEFAULT_INSTANCE = _hsdParentalControlPeriod;
        GeneratedMessageLite.registerDefaultInstance(_HsdParentalControlPeriod.class, _hsdParentalControlPeriod);
    }

    public static _HsdParentalControlPeriod getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<_HsdParentalControlPeriod> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

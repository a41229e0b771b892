package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class _HsdIce extends GeneratedMessageLite<_HsdIce, Builder> implements _HsdIceOrBuilder {
    public static final int LABELS_FIELD_NUMBER = 1;
    private static final _HsdIce DEFAULT_INSTANCE;
    private static volatile Parser<_HsdIce> PARSER;
    private Internal.ProtobufList<String> labels_ = GeneratedMessageLite.emptyProtobufList();

    private _HsdIce() {
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdIceOrBuilder
    public List<String> getLabelsList() {
        return this.labels_;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdIceOrBuilder
    public int getLabelsCount() {
        return this.labels_.size();
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdIceOrBuilder
    public String getLabels(int i) {
        return this.labels_.get(i);
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdIceOrBuilder
    public ByteString getLabelsBytes(int i) {
        return ByteString.copyFromUtf8(this.labels_.get(i));
    }

    private void setLabels(int i, String str) {
        str.getClass();
        ensureLabelsIsMutable();
        this.labels_.set(i, str);
    }

    private void addLabels(String str) {
        str.getClass();
        ensureLabelsIsMutable();
        this.labels_.add(str);
    }

    private void addAllLabels(Iterable<String> iterable) {
        ensureLabelsIsMutable();
        AbstractMessageLite.addAll(iterable, this.labels_);
    }

    private void clearLabels() {
        this.labels_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void addLabelsBytes(ByteString byteString) {
        GeneratedMessageLite.checkByteStringIsUtf8(byteString);
        ensureLabelsIsMutable();
        this.labels_.add(byteString.toStringUtf8());
    }

    private void ensureLabelsIsMutable() {
        Internal.ProtobufList<String> protobufList = this.labels_;
        if (!protobufList.isModifiable()) {
            this.labels_ = GeneratedMessageLite.mutableCopy(protobufList);
        }
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new _HsdIce();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = {"labels_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u021a", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<_HsdIce> parser = PARSER;
                if (parser == null) {
                    synchronized (_HsdIce.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
            default:
                throw null;
        }
    }

    public static _HsdIce getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<_HsdIce> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_HsdIce ice) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(ice);
    }

    public static _HsdIce parseDelimitedFrom(InputStream stream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, stream);
    }

    public static _HsdIce parseDelimitedFrom(InputStream stream, ExtensionRegistryLite lite) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, stream, lite);
    }

    public static _HsdIce parseFrom(ByteString string) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, string);
    }

    public static _HsdIce parseFrom(ByteString string, ExtensionRegistryLite lite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, string, lite);
    }

    public static _HsdIce parseFrom(CodedInputStream stream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
    }

    public static _HsdIce parseFrom(CodedInputStream stream, ExtensionRegistryLite lite) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, lite);
    }

    public static _HsdIce parseFrom(InputStream stream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
    }

    public static _HsdIce parseFrom(InputStream stream, ExtensionRegistryLite lite) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, lite);
    }

    public static _HsdIce parseFrom(ByteBuffer buffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
    }

    public static _HsdIce parseFrom(ByteBuffer buffer, ExtensionRegistryLite lite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, lite);
    }

    public static _HsdIce parseFrom(byte[] bs) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bs);
    }

    public static _HsdIce parseFrom(byte[] bs, ExtensionRegistryLite lite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bs, lite);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<_HsdIce, Builder> implements _HsdIceOrBuilder {
        private Builder() {
            super(_HsdIce.DEFAULT_INSTANCE);
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdIceOrBuilder
        public List<String> getLabelsList() {
            return Collections.unmodifiableList(((_HsdIce) this.instance).getLabelsList());
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdIceOrBuilder
        public int getLabelsCount() {
            return ((_HsdIce) this.instance).getLabelsCount();
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdIceOrBuilder
        public String getLabels(int i) {
            return ((_HsdIce) this.instance).getLabels(i);
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdIceOrBuilder
        public ByteString getLabelsBytes(int i) {
            return ((_HsdIce) this.instance).getLabelsBytes(i);
        }

        public Builder setLabels(int i, String str) {
            copyOnWrite();
            ((_HsdIce) this.instance).setLabels(i, str);
            return this;
        }

        public Builder addLabels(String str) {
            copyOnWrite();
            ((_HsdIce) this.instance).addLabels(str);
            return this;
        }

        public Builder addAllLabels(Iterable<String> iterable) {
            copyOnWrite();
            ((_HsdIce) this.instance).addAllLabels(iterable);
            return this;
        }

        public Builder clearLabels() {
            copyOnWrite();
            ((_HsdIce) this.instance).clearLabels();
            return this;
        }

        public Builder addLabelsBytes(ByteString byteString) {
            copyOnWrite();
            ((_HsdIce) this.instance).addLabelsBytes(byteString);
            return this;
        }
    }

    static {
        _HsdIce defaultInstance = new _HsdIce();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(_HsdIce.class, defaultInstance);
    }
}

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

public final class _HsdTask extends GeneratedMessageLite<_HsdTask, _HsdTask.Builder> implements _HsdTaskOrBuilder {
    public static final int COINS_FIELD_NUMBER = 8;
    public static final int DESCRIPTION_FIELD_NUMBER = 9;
    private static final _HsdTask DEFAULT_INSTANCE;
    public static final int ID_FIELD_NUMBER = 1;
    public static final int ISENABLED_FIELD_NUMBER = 4;
    public static final int ISTIMEENABLED_FIELD_NUMBER = 10;
    public static final int LABEL_FIELD_NUMBER = 3;
    private static volatile Parser<_HsdTask> PARSER = null;
    public static final int REPEAT_FIELD_NUMBER = 5;
    public static final int STATE_FIELD_NUMBER = 7;
    public static final int TIME_FIELD_NUMBER = 2;
    public static final int TYPE_FIELD_NUMBER = 6;
    private int coins_;
    private int id_;
    private boolean isEnabled_;
    private boolean isTimeEnabled_;
    private String label_ = "";
    private int repeat_;
    private int state_;
    private int time_;
    private int type_;
    private String description_ = "";

    private _HsdTask() {
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
    public int getId() {
        return this.id_;
    }

    private void setId(int i) {
        this.id_ = i;
    }

    private void clearId() {
        this.id_ = 0;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
    public int getTime() {
        return this.time_;
    }

    private void setTime(int i) {
        this.time_ = i;
    }

    private void clearTime() {
        this.time_ = 0;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
    public String getLabel() {
        return this.label_;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
    public ByteString getLabelBytes() {
        return ByteString.copyFromUtf8(this.label_);
    }

    private void setLabel(String str) {
        str.getClass();
        this.label_ = str;
    }

    private void setLabelBytes(ByteString byteString) {
        checkByteStringIsUtf8(byteString);
        this.label_ = byteString.toStringUtf8();
    }

    private void clearLabel() {
        this.label_ = getDefaultInstance().getLabel();
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
    public boolean getIsEnabled() {
        return this.isEnabled_;
    }

    private void setIsEnabled(boolean value) {
        this.isEnabled_ = value;
    }

    private void clearIsEnabled() {
        this.isEnabled_ = false;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
    public boolean getIsTimeEnabled() {
        return this.isTimeEnabled_;
    }

    private void setIsTimeEnabled(boolean value) {
        this.isTimeEnabled_ = value;
    }

    private void clearIsTimeEnabled() {
        this.isTimeEnabled_ = false;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
    public int getRepeat() {
        return this.repeat_;
    }

    private void setRepeat(int i) {
        this.repeat_ = i;
    }

    private void clearRepeat() {
        this.repeat_ = 0;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
    public int getType() {
        return this.type_;
    }

    private void setType(int i) {
        this.type_ = i;
    }

    private void clearType() {
        this.type_ = 0;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
    public int getState() {
        return this.state_;
    }

    private void setState(int i) {
        this.state_ = i;
    }

    private void clearState() {
        this.state_ = 0;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
    public int getCoins() {
        return this.coins_;
    }

    private void setCoins(int i) {
        this.coins_ = i;
    }

    private void clearCoins() {
        this.coins_ = 0;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
    public String getDescription() {
        return this.description_;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
    public ByteString getDescriptionBytes() {
        return ByteString.copyFromUtf8(this.description_);
    }

    private void setDescription(String str) {
        str.getClass();
        this.description_ = str;
    }

    private void setDescriptionBytes(ByteString byteString) {
        checkByteStringIsUtf8(byteString);
        this.description_ = byteString.toStringUtf8();
    }

    private void clearDescription() {
        this.description_ = getDefaultInstance().getDescription();
    }

    public static _HsdTask parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (_HsdTask) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static _HsdTask parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return (_HsdTask) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
    }

    public static _HsdTask parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return (_HsdTask) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static _HsdTask parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return (_HsdTask) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
    }

    public static _HsdTask parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
        return (_HsdTask) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
    }

    public static _HsdTask parseFrom(byte[] bytes, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return (_HsdTask) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionRegistryLite);
    }

    public static _HsdTask parseFrom(InputStream inputStream) throws IOException {
        return (_HsdTask) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static _HsdTask parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return (_HsdTask) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static _HsdTask parseDelimitedFrom(InputStream inputStream) throws IOException {
        return (_HsdTask) parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static _HsdTask parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return (_HsdTask) parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static _HsdTask parseFrom(CodedInputStream codedInputStream) throws IOException {
        return (_HsdTask) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
    }

    public static _HsdTask parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return (_HsdTask) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_HsdTask _hsdtask) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(_hsdtask);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<_HsdTask, Builder> implements _HsdTaskOrBuilder {
        private Builder() {
            super(_HsdTask.DEFAULT_INSTANCE);
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
        public int getId() {
            return ((_HsdTask) this.instance).getId();
        }

        public Builder setId(int i) {
            copyOnWrite();
            ((_HsdTask) this.instance).setId(i);
            return this;
        }

        public Builder clearId() {
            copyOnWrite();
            ((_HsdTask) this.instance).clearId();
            return this;
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
        public int getTime() {
            return ((_HsdTask) this.instance).getTime();
        }

        public Builder setTime(int i) {
            copyOnWrite();
            ((_HsdTask) this.instance).setTime(i);
            return this;
        }

        public Builder clearTime() {
            copyOnWrite();
            ((_HsdTask) this.instance).clearTime();
            return this;
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
        public String getLabel() {
            return ((_HsdTask) this.instance).getLabel();
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
        public ByteString getLabelBytes() {
            return ((_HsdTask) this.instance).getLabelBytes();
        }

        public Builder setLabel(String str) {
            copyOnWrite();
            ((_HsdTask) this.instance).setLabel(str);
            return this;
        }

        public Builder setLabelBytes(ByteString byteString) {
            copyOnWrite();
            ((_HsdTask) this.instance).setLabelBytes(byteString);
            return this;
        }

        public Builder clearLabel() {
            copyOnWrite();
            ((_HsdTask) this.instance).clearLabel();
            return this;
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
        public boolean getIsEnabled() {
            return ((_HsdTask) this.instance).getIsEnabled();
        }

        public Builder setIsEnabled(boolean value) {
            copyOnWrite();
            ((_HsdTask) this.instance).setIsEnabled(value);
            return this;
        }

        public Builder clearIsEnabled() {
            copyOnWrite();
            ((_HsdTask) this.instance).clearIsEnabled();
            return this;
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
        public boolean getIsTimeEnabled() {
            return ((_HsdTask) this.instance).getIsTimeEnabled();
        }

        public Builder setIsTimeEnabled(boolean value) {
            copyOnWrite();
            ((_HsdTask) this.instance).setIsTimeEnabled(value);
            return this;
        }

        public Builder clearIsTimeEnabled() {
            copyOnWrite();
            ((_HsdTask) this.instance).clearIsTimeEnabled();
            return this;
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
        public int getRepeat() {
            return ((_HsdTask) this.instance).getRepeat();
        }

        public Builder setRepeat(int i) {
            copyOnWrite();
            ((_HsdTask) this.instance).setRepeat(i);
            return this;
        }

        public Builder clearRepeat() {
            copyOnWrite();
            ((_HsdTask) this.instance).clearRepeat();
            return this;
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
        public int getType() {
            return ((_HsdTask) this.instance).getType();
        }

        public Builder setType(int i) {
            copyOnWrite();
            ((_HsdTask) this.instance).setType(i);
            return this;
        }

        public Builder clearType() {
            copyOnWrite();
            ((_HsdTask) this.instance).clearType();
            return this;
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
        public int getState() {
            return ((_HsdTask) this.instance).getState();
        }

        public Builder setState(int i) {
            copyOnWrite();
            ((_HsdTask) this.instance).setState(i);
            return this;
        }

        public Builder clearState() {
            copyOnWrite();
            ((_HsdTask) this.instance).clearState();
            return this;
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
        public int getCoins() {
            return ((_HsdTask) this.instance).getCoins();
        }

        public Builder setCoins(int i) {
            copyOnWrite();
            ((_HsdTask) this.instance).setCoins(i);
            return this;
        }

        public Builder clearCoins() {
            copyOnWrite();
            ((_HsdTask) this.instance).clearCoins();
            return this;
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
        public String getDescription() {
            return ((_HsdTask) this.instance).getDescription();
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdTaskOrBuilder
        public ByteString getDescriptionBytes() {
            return ((_HsdTask) this.instance).getDescriptionBytes();
        }

        public Builder setDescription(String str) {
            copyOnWrite();
            ((_HsdTask) this.instance).setDescription(str);
            return this;
        }

        public Builder setDescriptionBytes(ByteString byteString) {
            copyOnWrite();
            ((_HsdTask) this.instance).setDescriptionBytes(byteString);
            return this;
        }

        public Builder clearDescription() {
            copyOnWrite();
            ((_HsdTask) this.instance).clearDescription();
            return this;
        }
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object obj, Object obj2) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new _HsdTask();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO: {
                Object[] objects = {"id_", "time_", "label_", "isEnabled_", "repeat_", "type_", "state_", "coins_",
                        "description_", "isTimeEnabled_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\0\n\0\0\u0001\n\n\0\0\0\u0001\u0004\u0002\u0004\u0003\u0208\u0004\u0007\u0005\u0004\u0006\u0004\u0007\u0004\b\u0004\t\u0208\n\u0007",
                        objects);
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                // Lazily create the shared parser with double-checked locking
                Parser<_HsdTask> parser = PARSER;
                if (parser == null) {
                    Parser<_HsdTask> lockedParser;
                    synchronized (_HsdTask.class) {
                        lockedParser = PARSER;
                        if (lockedParser == null) {
                            lockedParser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = lockedParser;
                        }
                    }
                    return lockedParser;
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
        _HsdTask _hsdtask = new _HsdTask();
        DEFAULT_INSTANCE = _hsdtask;
        GeneratedMessageLite.registerDefaultInstance(_HsdTask.class, _hsdtask);
    }

    public static _HsdTask getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<_HsdTask> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

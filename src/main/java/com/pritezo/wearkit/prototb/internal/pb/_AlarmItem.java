package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.GeneratedMessageLite;

public  final class _AlarmItem extends
        GeneratedMessageLite<_AlarmItem, _AlarmItem.Builder> implements
        _AlarmItemOrBuilder {
    private _AlarmItem() {
        label_ = "";
    }
    public static final int ID_FIELD_NUMBER = 1;
    private int id_;

    public int getId() {
        return id_;
    }
    private void setId(int value) {

        id_ = value;
    }
    private void clearId() {

        id_ = 0;
    }

    public static final int ISENABLED_FIELD_NUMBER = 2;
    private boolean isEnabled_;

    public boolean getIsEnabled() {
        return isEnabled_;
    }
    private void setIsEnabled(boolean value) {

        isEnabled_ = value;
    }
    private void clearIsEnabled() {

        isEnabled_ = false;
    }

    public static final int HOUR_FIELD_NUMBER = 3;
    private int hour_;

    public int getHour() {
        return hour_;
    }
    private void setHour(int value) {

        hour_ = value;
    }
    private void clearHour() {

        hour_ = 0;
    }

    public static final int MINUTE_FIELD_NUMBER = 4;
    private int minute_;

    public int getMinute() {
        return minute_;
    }
    private void setMinute(int value) {

        minute_ = value;
    }
    private void clearMinute() {

        minute_ = 0;
    }

    public static final int REPEAT_FIELD_NUMBER = 5;
    private int repeat_;

    public int getRepeat() {
        return repeat_;
    }
    private void setRepeat(int value) {

        repeat_ = value;
    }
    private void clearRepeat() {

        repeat_ = 0;
    }

    public static final int LABEL_FIELD_NUMBER = 6;
    private String label_;

    public String getLabel() {
        return label_;
    }

    public com.google.protobuf.ByteString getLabelBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(label_);
    }
    private void setLabel(
            String value) {
        value.getClass();

        label_ = value;
    }
    private void clearLabel() {

        label_ = getDefaultInstance().getLabel();
    }
    private void setLabelBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        label_ = value.toStringUtf8();

    }

    public static final int TYPE_FIELD_NUMBER = 7;
    private int type_;

    public int getType() {
        return type_;
    }
    private void setType(int value) {

        type_ = value;
    }
    private void clearType() {

        type_ = 0;
    }

    public static _AlarmItem parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static _AlarmItem parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static _AlarmItem parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static _AlarmItem parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static _AlarmItem parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static _AlarmItem parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static _AlarmItem parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static _AlarmItem parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static _AlarmItem parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static _AlarmItem parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static _AlarmItem parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static _AlarmItem parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(_AlarmItem prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    _AlarmItem, Builder> implements
            _AlarmItemOrBuilder {
        // Construct using _AlarmItem.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        @Override
        public int getId() {
            return instance.getId();
        }
        public Builder setId(int value) {
            copyOnWrite();
            instance.setId(value);
            return this;
        }
        public Builder clearId() {
            copyOnWrite();
            instance.clearId();
            return this;
        }

        @Override
        public boolean getIsEnabled() {
            return instance.getIsEnabled();
        }
        public Builder setIsEnabled(boolean value) {
            copyOnWrite();
            instance.setIsEnabled(value);
            return this;
        }
        public Builder clearIsEnabled() {
            copyOnWrite();
            instance.clearIsEnabled();
            return this;
        }

        @Override
        public int getHour() {
            return instance.getHour();
        }
        public Builder setHour(int value) {
            copyOnWrite();
            instance.setHour(value);
            return this;
        }
        public Builder clearHour() {
            copyOnWrite();
            instance.clearHour();
            return this;
        }

        @Override
        public int getMinute() {
            return instance.getMinute();
        }
        public Builder setMinute(int value) {
            copyOnWrite();
            instance.setMinute(value);
            return this;
        }
        public Builder clearMinute() {
            copyOnWrite();
            instance.clearMinute();
            return this;
        }

        @Override
        public int getRepeat() {
            return instance.getRepeat();
        }
        public Builder setRepeat(int value) {
            copyOnWrite();
            instance.setRepeat(value);
            return this;
        }
        public Builder clearRepeat() {
            copyOnWrite();
            instance.clearRepeat();
            return this;
        }

        @Override
        public String getLabel() {
            return instance.getLabel();
        }
        @Override
        public com.google.protobuf.ByteString
        getLabelBytes() {
            return instance.getLabelBytes();
        }
        public Builder setLabel(
                String value) {
            copyOnWrite();
            instance.setLabel(value);
            return this;
        }
        public Builder clearLabel() {
            copyOnWrite();
            instance.clearLabel();
            return this;
        }
        public Builder setLabelBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setLabelBytes(value);
            return this;
        }

        @Override
        public int getType() {
            return instance.getType();
        }
        public Builder setType(int value) {
            copyOnWrite();
            instance.setType(value);
            return this;
        }
        public Builder clearType() {
            copyOnWrite();
            instance.clearType();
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
                return new _AlarmItem();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "id_",
                        "isEnabled_",
                        "hour_",
                        "minute_",
                        "repeat_",
                        "label_",
                        "type_",
                };
                // Encoded field layout read by the lite runtime
                String info =
                        "\u0000\u0007\u0000\u0000\u0001\u0007\u0007\u0000\u0000\u0000\u0001\u0004\u0002\u0007" +
                                "\u0003\u0004\u0004\u0004\u0005\u0004\u0006\u0208\u0007\u0004";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<_AlarmItem> parser = PARSER;
                if (parser == null) {
                    synchronized (_AlarmItem.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<_AlarmItem>(DEFAULT_INSTANCE);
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
        throw null;
    }


    private static final _AlarmItem DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new _AlarmItem();
        GeneratedMessageLite.registerDefaultInstance(
                _AlarmItem.class, DEFAULT_INSTANCE);
    }

    public static _AlarmItem getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<_AlarmItem> PARSER;

    public static com.google.protobuf.Parser<_AlarmItem> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

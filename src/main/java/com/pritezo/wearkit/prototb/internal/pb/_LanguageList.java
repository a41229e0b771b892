package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class _LanguageList extends GeneratedMessageLite<_LanguageList, _LanguageList.Builder> implements _LanguageListOrBuilder {

    private _LanguageList() {
        items_ = com.google.protobuf.ByteString.EMPTY;
    }

    public static final int ITEMS_FIELD_NUMBER = 1;
    private com.google.protobuf.ByteString items_;

    /**
     * <code>bytes items = 1;</code>
     */
    @Override
    public com.google.protobuf.ByteString getItems() {
        return items_;
    }

    /**
     * <code>bytes items = 1;</code>
     */
    private void setItems(com.google.protobuf.ByteString value) {
        Objects.requireNonNull(value);

        items_ = value;
    }

    /**
     * <code>bytes items = 1;</code>
     */
    private void clearItems() {

        items_ = getDefaultInstance().getItems();
    }

    public static _LanguageList parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _LanguageList parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _LanguageList parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _LanguageList parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _LanguageList parseFrom(
            byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _LanguageList parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _LanguageList parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _LanguageList parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _LanguageList parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _LanguageList parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _LanguageList parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _LanguageList parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_LanguageList prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code _LanguageList}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    _LanguageList, Builder> implements
            _LanguageListOrBuilder {
        // Construct using _LanguageList.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>bytes items = 1;</code>
         */
        @Override
        public com.google.protobuf.ByteString getItems() {
            return instance.getItems();
        }

        /**
         * <code>bytes items = 1;</code>
         */
        public Builder setItems(com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setItems(value);
            return this;
        }

        /**
         * <code>bytes items = 1;</code>
         */
        public Builder clearItems() {
            copyOnWrite();
            instance.clearItems();
            return this;
        }
    }

    @SuppressWarnings({"unchecked", "fallthrough"})
    @Override
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new _LanguageList();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                java.lang.Object[] objects = new java.lang.Object[]{
                        "items_",
                };
                String info =
                        "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\n";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<_LanguageList> parser = PARSER;
                if (parser == null) {
                    synchronized (_LanguageList.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<_LanguageList>(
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
            default:
                throw null;
        }
    }


    private static final _LanguageList DEFAULT_INSTANCE;

    static {
        _LanguageList defaultInstance = new _LanguageList();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                _LanguageList.class, defaultInstance);
    }

    public static _LanguageList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<_LanguageList> PARSER;

    public static com.google.protobuf.Parser<_LanguageList> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

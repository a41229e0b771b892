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

public final class _HsdGameRankingTrendList extends
        GeneratedMessageLite<_HsdGameRankingTrendList, _HsdGameRankingTrendList.Builder> implements
        _HsdGameRankingTrendListOrBuilder {

    private _HsdGameRankingTrendList() {
    }

    public static final int ITEMS_FIELD_NUMBER = 1;
    private Internal.ProtobufList<_HsdGameRankingTrend> items_ = emptyProtobufList();

    @Override
    public List<_HsdGameRankingTrend> getItemsList() {
        return items_;
    }

    public List<? extends _HsdGameRankingTrendOrBuilder> getItemsOrBuilderList() {
        return items_;
    }

    @Override
    public int getItemsCount() {
        return items_.size();
    }

    @Override
    public _HsdGameRankingTrend getItems(int index) {
        return items_.get(index);
    }

    public _HsdGameRankingTrendOrBuilder getItemsOrBuilder(int index) {
        return items_.get(index);
    }

    private void ensureItemsIsMutable() {
        Internal.ProtobufList<_HsdGameRankingTrend> tmp = items_;
        if (!tmp.isModifiable()) {
            items_ =
                    GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    private void setItems(
            int index, _HsdGameRankingTrend value) {
        value.getClass();
        ensureItemsIsMutable();
        items_.set(index, value);
    }

    private void addItems(_HsdGameRankingTrend value) {
        value.getClass();
        ensureItemsIsMutable();
        items_.add(value);
    }

    private void addItems(
            int index, _HsdGameRankingTrend value) {
        value.getClass();
        ensureItemsIsMutable();
        items_.add(index, value);
    }

    private void addAllItems(
            Iterable<? extends _HsdGameRankingTrend> values) {
        ensureItemsIsMutable();
        AbstractMessageLite.addAll(
                values, items_);
    }

    private void clearItems() {
        items_ = emptyProtobufList();
    }

    private void removeItems(int index) {
        ensureItemsIsMutable();
        items_.remove(index);
    }

    public static _HsdGameRankingTrendList parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _HsdGameRankingTrendList parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _HsdGameRankingTrendList parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _HsdGameRankingTrendList parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _HsdGameRankingTrendList parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _HsdGameRankingTrendList parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _HsdGameRankingTrendList parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _HsdGameRankingTrendList parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _HsdGameRankingTrendList parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _HsdGameRankingTrendList parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _HsdGameRankingTrendList parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _HsdGameRankingTrendList parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_HsdGameRankingTrendList prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code _HsdGameRankingTrendList}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    _HsdGameRankingTrendList, Builder> implements
            _HsdGameRankingTrendListOrBuilder {
        // Construct using _HsdGameRankingTrendList.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        @Override
        public List<_HsdGameRankingTrend> getItemsList() {
            return Collections.unmodifiableList(
                    ((_HsdGameRankingTrendList) instance).getItemsList());
        }

        @Override
        public int getItemsCount() {
            return ((_HsdGameRankingTrendList) instance).getItemsCount();
        }

        @Override
        public _HsdGameRankingTrend getItems(int index) {
            return ((_HsdGameRankingTrendList) instance).getItems(index);
        }

        public Builder setItems(
                int index, _HsdGameRankingTrend value) {
            copyOnWrite();
            ((_HsdGameRankingTrendList) instance).setItems(index, value);
            return this;
        }

        public Builder setItems(
                int index, _HsdGameRankingTrend.Builder builderForValue) {
            copyOnWrite();
            ((_HsdGameRankingTrendList) instance).setItems(
                    index, builderForValue.build());
            return this;
        }

        public Builder addItems(_HsdGameRankingTrend value) {
            copyOnWrite();
            ((_HsdGameRankingTrendList) instance).addItems(value);
            return this;
        }

        public Builder addItems(
                int index, _HsdGameRankingTrend value) {
            copyOnWrite();
            ((_HsdGameRankingTrendList) instance).addItems(index, value);
            return this;
        }

        public Builder addItems(
                _HsdGameRankingTrend.Builder builderForValue) {
            copyOnWrite();
            ((_HsdGameRankingTrendList) instance).addItems(builderForValue.build());
            return this;
        }

        public Builder addItems(
                int index, _HsdGameRankingTrend.Builder builderForValue) {
            copyOnWrite();
            ((_HsdGameRankingTrendList) instance).addItems(
                    index, builderForValue.build());
            return this;
        }

        public Builder addAllItems(
                Iterable<? extends _HsdGameRankingTrend> values) {
            copyOnWrite();
            ((_HsdGameRankingTrendList) instance).addAllItems(values);
            return this;
        }

        public Builder clearItems() {
            copyOnWrite();
            ((_HsdGameRankingTrendList) instance).clearItems();
            return this;
        }

        public Builder removeItems(int index) {
            copyOnWrite();
            ((_HsdGameRankingTrendList) instance).removeItems(index);
            return this;
        }
    }

    @Override
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new _HsdGameRankingTrendList();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "items_",
                        _HsdGameRankingTrend.class,
                };
                String info =
                        "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<_HsdGameRankingTrendList> parser = PARSER;
                if (parser == null) {
                    synchronized (_HsdGameRankingTrendList.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<_HsdGameRankingTrendList>(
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
        throw null;
    }


    private static final _HsdGameRankingTrendList DEFAULT_INSTANCE;

    static {
        _HsdGameRankingTrendList defaultInstance = new _HsdGameRankingTrendList();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                _HsdGameRankingTrendList.class, defaultInstance);
    }

    public static _HsdGameRankingTrendList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<_HsdGameRankingTrendList> PARSER;

    public static com.google.protobuf.Parser<_HsdGameRankingTrendList> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

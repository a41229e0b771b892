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

public final class _HsdHabitList extends GeneratedMessageLite<_HsdHabitList, Builder> implements _HsdHabitListOrBuilder {
    public static final int ITEMS_FIELD_NUMBER = 1;
    private static final _HsdHabitList DEFAULT_INSTANCE;
    private static volatile Parser<_HsdHabitList> PARSER;
    private Internal.ProtobufList<_HsdHabit> items_ = GeneratedMessageLite.emptyProtobufList();

    private _HsdHabitList() {
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdHabitListOrBuilder
    public List<_HsdHabit> getItemsList() {
        return this.items_;
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdHabitListOrBuilder
    public int getItemsCount() {
        return this.items_.size();
    }

    @Override // com.pritezo.wearkit.prototb.internal.pb._HsdHabitListOrBuilder
    public _HsdHabit getItems(int i) {
        return this.items_.get(i);
    }

    private void setItems(int i, _HsdHabit habit) {
        habit.getClass();
        ensureItemsIsMutable();
        this.items_.set(i, habit);
    }

    private void addItems(_HsdHabit habit) {
        habit.getClass();
        ensureItemsIsMutable();
        this.items_.add(habit);
    }

    private void addItems(int i, _HsdHabit habit) {
        habit.getClass();
        ensureItemsIsMutable();
        this.items_.add(i, habit);
    }

    private void addAllItems(Iterable<? extends _HsdHabit> iterable) {
        ensureItemsIsMutable();
        AbstractMessageLite.addAll(iterable, this.items_);
    }

    private void clearItems() {
        this.items_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void removeItems(int i) {
        ensureItemsIsMutable();
        this.items_.remove(i);
    }

    private void ensureItemsIsMutable() {
        Internal.ProtobufList<_HsdHabit> protobufList = this.items_;
        if (!protobufList.isModifiable()) {
            this.items_ = GeneratedMessageLite.mutableCopy(protobufList);
        }
    }

    public _HsdHabitOrBuilder getItemsOrBuilder(int i) {
        return this.items_.get(i);
    }

    public List<? extends _HsdHabitOrBuilder> getItemsOrBuilderList() {
        return this.items_;
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new _HsdHabitList();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = {"items_", _HsdHabit.class};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<_HsdHabitList> parser = PARSER;
                if (parser == null) {
                    synchronized (_HsdHabitList.class) {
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

    public static _HsdHabitList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<_HsdHabitList> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_HsdHabitList list) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(list);
    }

    public static _HsdHabitList parseDelimitedFrom(InputStream stream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, stream);
    }

    public static _HsdHabitList parseDelimitedFrom(InputStream stream, ExtensionRegistryLite lite) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, stream, lite);
    }

    public static _HsdHabitList parseFrom(ByteString string) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, string);
    }

    public static _HsdHabitList parseFrom(ByteString string, ExtensionRegistryLite lite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, string, lite);
    }

    public static _HsdHabitList parseFrom(CodedInputStream stream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
    }

    public static _HsdHabitList parseFrom(CodedInputStream stream, ExtensionRegistryLite lite) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, lite);
    }

    public static _HsdHabitList parseFrom(InputStream stream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
    }

    public static _HsdHabitList parseFrom(InputStream stream, ExtensionRegistryLite lite) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, lite);
    }

    public static _HsdHabitList parseFrom(ByteBuffer buffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
    }

    public static _HsdHabitList parseFrom(ByteBuffer buffer, ExtensionRegistryLite lite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, lite);
    }

    public static _HsdHabitList parseFrom(byte[] bs) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bs);
    }

    public static _HsdHabitList parseFrom(byte[] bs, ExtensionRegistryLite lite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bs, lite);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<_HsdHabitList, Builder> implements _HsdHabitListOrBuilder {
        private Builder() {
            super(_HsdHabitList.DEFAULT_INSTANCE);
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdHabitListOrBuilder
        public List<_HsdHabit> getItemsList() {
            return Collections.unmodifiableList(((_HsdHabitList) this.instance).getItemsList());
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdHabitListOrBuilder
        public int getItemsCount() {
            return ((_HsdHabitList) this.instance).getItemsCount();
        }

        @Override // com.pritezo.wearkit.prototb.internal.pb._HsdHabitListOrBuilder
        public _HsdHabit getItems(int i) {
            return ((_HsdHabitList) this.instance).getItems(i);
        }

        public Builder setItems(int i, _HsdHabit habit) {
            copyOnWrite();
            ((_HsdHabitList) this.instance).setItems(i, habit);
            return this;
        }

        public Builder setItems(int i, _HsdHabit.Builder builder) {
            copyOnWrite();
            ((_HsdHabitList) this.instance).setItems(i, builder.build());
            return this;
        }

        public Builder addItems(_HsdHabit habit) {
            copyOnWrite();
            ((_HsdHabitList) this.instance).addItems(habit);
            return this;
        }

        public Builder addItems(int i, _HsdHabit habit) {
            copyOnWrite();
            ((_HsdHabitList) this.instance).addItems(i, habit);
            return this;
        }

        public Builder addItems(_HsdHabit.Builder builder) {
            copyOnWrite();
            ((_HsdHabitList) this.instance).addItems(builder.build());
            return this;
        }

        public Builder addItems(int i, _HsdHabit.Builder builder) {
            copyOnWrite();
            ((_HsdHabitList) this.instance).addItems(i, builder.build());
            return this;
        }

        public Builder addAllItems(Iterable<? extends _HsdHabit> iterable) {
            copyOnWrite();
            ((_HsdHabitList) this.instance).addAllItems(iterable);
            return this;
        }

        public Builder clearItems() {
            copyOnWrite();
            ((_HsdHabitList) this.instance).clearItems();
            return this;
        }

        public Builder removeItems(int i) {
            copyOnWrite();
            ((_HsdHabitList) this.instance).removeItems(i);
            return this;
        }
    }

    static {
        _HsdHabitList defaultInstance = new _HsdHabitList();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(_HsdHabitList.class, defaultInstance);
    }
}

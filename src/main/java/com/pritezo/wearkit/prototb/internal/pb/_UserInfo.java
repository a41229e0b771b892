package com.pritezo.wearkit.prototb.internal.pb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class _UserInfo extends GeneratedMessageLite<_UserInfo, _UserInfo.Builder> implements _UserInfoOrBuilder {

    public static final int AGE_FIELD_NUMBER = 2;
    public static final int BIRTHDAY_FIELD_NUMBER = 5;
    public static final int GENDER_FIELD_NUMBER = 1;
    public static final int HEIGHT_FIELD_NUMBER = 3;
    @NonNull
    private static final _UserInfo DEFAULT_INSTANCE = new _UserInfo();
    public static final int UPDATETIME_FIELD_NUMBER = 6;
    public static final int WEIGHT_FIELD_NUMBER = 4;
    private static volatile Parser<_UserInfo> PARSER = null;
    private int age_;
    @NonNull
    private String birthday_ = "";
    private int gender_;
    private int height_;
    private int updateTime_;
    private float weight_;

    static {
        GeneratedMessageLite.registerDefaultInstance(_UserInfo.class, DEFAULT_INSTANCE);
    }

    @NonNull
    public static _UserInfo.Builder newBuilder() {
        return (_UserInfo.Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static _UserInfo parseDelimitedFrom(@NonNull InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _UserInfo parseFrom(@NonNull ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    @NonNull
    public static _UserInfo.Builder newBuilder(@NonNull _UserInfo prototype) {
        return (_UserInfo.Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static _UserInfo parseDelimitedFrom(@NonNull InputStream input, @NonNull ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _UserInfo parseFrom(@NonNull ByteString data, @NonNull ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _UserInfo parseFrom(@NonNull CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _UserInfo parseFrom(@NonNull CodedInputStream input, @NonNull ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _UserInfo parseFrom(@NonNull InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _UserInfo parseFrom(@NonNull InputStream input, @NonNull ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _UserInfo parseFrom(@NonNull ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _UserInfo parseFrom(@NonNull ByteBuffer data, @NonNull ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _UserInfo parseFrom(@NonNull byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _UserInfo parseFrom(@NonNull byte[] data, @NonNull ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    private _UserInfo() {
    }

    private void clearAge() {
        age_ = 0;
    }

    private void clearBirthday() {
        birthday_ = getDefaultInstance().getBirthday();
    }

    private void clearGender() {
        gender_ = 0;
    }

    private void clearHeight() {
        height_ = 0;
    }

    private void clearUpdateTime() {
        updateTime_ = 0;
    }

    private void clearWeight() {
        weight_ = 0.0f;
    }

    @NonNull
    public static _UserInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @NonNull
    public static Parser<_UserInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setAge(int data) {
        age_ = data;
    }

    private void setBirthday(@NonNull String data) {
        data.getClass();
        birthday_ = data;
    }

    private void setBirthdayBytes(@NonNull ByteString data) {
        GeneratedMessageLite.checkByteStringIsUtf8(data);
        birthday_ = data.toStringUtf8();
    }

    private void setGender(int data) {
        gender_ = data;
    }

    private void setHeight(int data) {
        height_ = data;
    }

    private void setUpdateTime(int data) {
        updateTime_ = data;
    }

    private void setWeight(float data) {
        weight_ = data;
    }

    @Nullable
    @Override
    public final Object dynamicMethod(@NonNull GeneratedMessageLite.MethodToInvoke method, @Nullable Object firstArg, @Nullable Object secondArg) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new _UserInfo();
            }
            case NEW_BUILDER: {
                return new _UserInfo.Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{"gender_", "age_", "height_", "weight_", "birthday_", "updateTime_"};
                String info = "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u0004\u0002\u0004\u0003\u0004\u0004\u0001\u0005\u0208\u0006\u0004";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<_UserInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (_UserInfo.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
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

    @Override
    public int getAge() {
        return age_;
    }

    @NonNull
    @Override
    public String getBirthday() {
        return birthday_;
    }

    @NonNull
    @Override
    public ByteString getBirthdayBytes() {
        return ByteString.copyFromUtf8(birthday_);
    }

    @Override
    public int getGender() {
        return gender_;
    }

    @Override
    public int getHeight() {
        return height_;
    }

    @Override
    public int getUpdateTime() {
        return updateTime_;
    }

    @Override
    public float getWeight() {
        return weight_;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<_UserInfo, _UserInfo.Builder> implements _UserInfoOrBuilder {

        private Builder() {
            super(_UserInfo.DEFAULT_INSTANCE);
        }

        @NonNull
        public _UserInfo.Builder clearAge() {
            copyOnWrite();
            ((_UserInfo) instance).clearAge();
            return this;
        }

        @NonNull
        public _UserInfo.Builder clearBirthday() {
            copyOnWrite();
            ((_UserInfo) instance).clearBirthday();
            return this;
        }

        @NonNull
        public _UserInfo.Builder clearGender() {
            copyOnWrite();
            ((_UserInfo) instance).clearGender();
            return this;
        }

        @NonNull
        public _UserInfo.Builder clearHeight() {
            copyOnWrite();
            ((_UserInfo) instance).clearHeight();
            return this;
        }

        @NonNull
        public _UserInfo.Builder clearUpdateTime() {
            copyOnWrite();
            ((_UserInfo) instance).clearUpdateTime();
            return this;
        }

        @NonNull
        public _UserInfo.Builder clearWeight() {
            copyOnWrite();
            ((_UserInfo) instance).clearWeight();
            return this;
        }

        @Override
        public int getAge() {
            return ((_UserInfo) instance).getAge();
        }

        @NonNull
        @Override
        public String getBirthday() {
            return ((_UserInfo) instance).getBirthday();
        }

        @NonNull
        @Override
        public ByteString getBirthdayBytes() {
            return ((_UserInfo) instance).getBirthdayBytes();
        }

        @Override
        public int getGender() {
            return ((_UserInfo) instance).getGender();
        }

        @Override
        public int getHeight() {
            return ((_UserInfo) instance).getHeight();
        }

        @Override
        public int getUpdateTime() {
            return ((_UserInfo) instance).getUpdateTime();
        }

        @Override
        public float getWeight() {
            return ((_UserInfo) instance).getWeight();
        }

        @NonNull
        public _UserInfo.Builder setAge(int data) {
            copyOnWrite();
            ((_UserInfo) instance).setAge(data);
            return this;
        }

        @NonNull
        public _UserInfo.Builder setBirthday(@NonNull String data) {
            copyOnWrite();
            ((_UserInfo) instance).setBirthday(data);
            return this;
        }

        @NonNull
        public _UserInfo.Builder setBirthdayBytes(@NonNull ByteString data) {
            copyOnWrite();
            ((_UserInfo) instance).setBirthdayBytes(data);
            return this;
        }

        @NonNull
        public _UserInfo.Builder setGender(int data) {
            copyOnWrite();
            ((_UserInfo) instance).setGender(data);
            return this;
        }

        @NonNull
        public _UserInfo.Builder setHeight(int data) {
            copyOnWrite();
            ((_UserInfo) instance).setHeight(data);
            return this;
        }

        @NonNull
        public _UserInfo.Builder setUpdateTime(int data) {
            copyOnWrite();
            ((_UserInfo) instance).setUpdateTime(data);
            return this;
        }

        @NonNull
        public _UserInfo.Builder setWeight(float data) {
            copyOnWrite();
            ((_UserInfo) instance).setWeight(data);
            return this;
        }
    }
}

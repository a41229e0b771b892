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

/**
 * Protobuf type {@code _HsdGameRecord}
 */
public final class _HsdGameRecord extends
        GeneratedMessageLite<_HsdGameRecord, _HsdGameRecord.Builder> implements
        _HsdGameRecordOrBuilder {

    private _HsdGameRecord() {
    }

    public static final int TIMESTAMP_FIELD_NUMBER = 1;
    private int timestamp_;

    /**
     * <code>int32 timestamp = 1;</code>
     *
     * @return The timestamp.
     */
    @Override
    public int getTimestamp() {
        return timestamp_;
    }

    /**
     * <code>int32 timestamp = 1;</code>
     *
     * @param value The timestamp to set.
     */
    private void setTimestamp(int value) {

        timestamp_ = value;
    }

    /**
     * <code>int32 timestamp = 1;</code>
     */
    private void clearTimestamp() {

        timestamp_ = 0;
    }

    public static final int GAMETYPE_FIELD_NUMBER = 2;
    private int gameType_;

    /**
     * <code>int32 gameType = 2;</code>
     *
     * @return The gameType.
     */
    @Override
    public int getGameType() {
        return gameType_;
    }

    /**
     * <code>int32 gameType = 2;</code>
     *
     * @param value The gameType to set.
     */
    private void setGameType(int value) {

        gameType_ = value;
    }

    /**
     * <code>int32 gameType = 2;</code>
     */
    private void clearGameType() {

        gameType_ = 0;
    }

    public static final int DURATION_FIELD_NUMBER = 3;
    private int duration_;

    /**
     * <code>int32 duration = 3;</code>
     *
     * @return The duration.
     */
    @Override
    public int getDuration() {
        return duration_;
    }

    /**
     * <code>int32 duration = 3;</code>
     *
     * @param value The duration to set.
     */
    private void setDuration(int value) {

        duration_ = value;
    }

    /**
     * <code>int32 duration = 3;</code>
     */
    private void clearDuration() {

        duration_ = 0;
    }

    public static final int SCORE_FIELD_NUMBER = 4;
    private int score_;

    /**
     * <code>int32 score = 4;</code>
     *
     * @return The score.
     */
    @Override
    public int getScore() {
        return score_;
    }

    /**
     * <code>int32 score = 4;</code>
     *
     * @param value The score to set.
     */
    private void setScore(int value) {

        score_ = value;
    }

    /**
     * <code>int32 score = 4;</code>
     */
    private void clearScore() {

        score_ = 0;
    }

    public static final int LEVEL_FIELD_NUMBER = 5;
    private int level_;

    /**
     * <code>int32 level = 5;</code>
     *
     * @return The level.
     */
    @Override
    public int getLevel() {
        return level_;
    }

    /**
     * <code>int32 level = 5;</code>
     *
     * @param value The level to set.
     */
    private void setLevel(int value) {

        level_ = value;
    }

    /**
     * <code>int32 level = 5;</code>
     */
    private void clearLevel() {

        level_ = 0;
    }

    public static _HsdGameRecord parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _HsdGameRecord parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _HsdGameRecord parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _HsdGameRecord parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _HsdGameRecord parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static _HsdGameRecord parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _HsdGameRecord parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _HsdGameRecord parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _HsdGameRecord parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _HsdGameRecord parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _HsdGameRecord parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static _HsdGameRecord parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_HsdGameRecord prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code _HsdGameRecord}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    _HsdGameRecord, Builder> implements
            _HsdGameRecordOrBuilder {
        // Construct using _HsdGameRecord.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        /**
         * <code>int32 timestamp = 1;</code>
         *
         * @return The timestamp.
         */
        @Override
        public int getTimestamp() {
            return instance.getTimestamp();
        }

        /**
         * <code>int32 timestamp = 1;</code>
         *
         * @param value The timestamp to set.
         * @return This builder for chaining.
         */
        public Builder setTimestamp(int value) {
            copyOnWrite();
            instance.setTimestamp(value);
            return this;
        }

        /**
         * <code>int32 timestamp = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearTimestamp() {
            copyOnWrite();
            instance.clearTimestamp();
            return this;
        }

        /**
         * <code>int32 gameType = 2;</code>
         *
         * @return The gameType.
         */
        @Override
        public int getGameType() {
            return instance.getGameType();
        }

        /**
         * <code>int32 gameType = 2;</code>
         *
         * @param value The gameType to set.
         * @return This builder for chaining.
         */
        public Builder setGameType(int value) {
            copyOnWrite();
            instance.setGameType(value);
            return this;
        }

        /**
         * <code>int32 gameType = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearGameType() {
            copyOnWrite();
            instance.clearGameType();
            return this;
        }

        /**
         * <code>int32 duration = 3;</code>
         *
         * @return The duration.
         */
        @Override
        public int getDuration() {
            return instance.getDuration();
        }

        /**
         * <code>int32 duration = 3;</code>
         *
         * @param value The duration to set.
         * @return This builder for chaining.
         */
        public Builder setDuration(int value) {
            copyOnWrite();
            instance.setDuration(value);
            return this;
        }

        /**
         * <code>int32 duration = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearDuration() {
            copyOnWrite();
            instance.clearDuration();
            return this;
        }

        /**
         * <code>int32 score = 4;</code>
         *
         * @return The score.
         */
        @Override
        public int getScore() {
            return instance.getScore();
        }

        /**
         * <code>int32 score = 4;</code>
         *
         * @param value The score to set.
         * @return This builder for chaining.
         */
        public Builder setScore(int value) {
            copyOnWrite();
            instance.setScore(value);
            return this;
        }

        /**
         * <code>int32 score = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearScore() {
            copyOnWrite();
            instance.clearScore();
            return this;
        }

        /**
         * <code>int32 level = 5;</code>
         *
         * @return The level.
         */
        @Override
        public int getLevel() {
            return instance.getLevel();
        }

        /**
         * <code>int32 level = 5;</code>
         *
         * @param value The level to set.
         * @return This builder for chaining.
         */
        public Builder setLevel(int value) {
            copyOnWrite();
            instance.setLevel(value);
            return this;
        }

        /**
         * <code>int32 level = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearLevel() {
            copyOnWrite();
            instance.clearLevel();
            return this;
        }
    }

    @Override
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new _HsdGameRecord();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "timestamp_",
                        "gameType_",
                        "duration_",
                        "score_",
                        "level_",
                };
                String info =
                        "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0000\u0000\u0001\u0004\u0002" +
                                "\u0004\u0003\u0004\u0004\u0004\u0005\u0004";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<_HsdGameRecord> parser = PARSER;
                if (parser == null) {
                    synchronized (_HsdGameRecord.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<_HsdGameRecord>(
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


    private static final _HsdGameRecord DEFAULT_INSTANCE;

    static {
        _HsdGameRecord defaultInstance = new _HsdGameRecord();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                _HsdGameRecord.class, defaultInstance);
    }

    public static _HsdGameRecord getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<_HsdGameRecord> PARSER;

    public static com.google.protobuf.Parser<_HsdGameRecord> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

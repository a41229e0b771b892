package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.GeneratedMessageLite;

/**
 * 当前累计 / Current Cumulative Data
 */
public final class _ActivityCurrent extends
        GeneratedMessageLite<_ActivityCurrent, _ActivityCurrent.Builder> implements
        _ActivityCurrentOrBuilder {
    private _ActivityCurrent() {
    }

    public static final int STEPS_FIELD_NUMBER = 1;
    private int steps_;

    /**
     * 总步数 / Total steps
     */
    @java.lang.Override
    public int getSteps() {
        return steps_;
    }

    /**
     * 总步数 / Total steps
     */
    private void setSteps(int value) {

        steps_ = value;
    }

    /**
     * 总步数 / Total steps
     */
    private void clearSteps() {

        steps_ = 0;
    }

    public static final int CALORIES_FIELD_NUMBER = 2;
    private int calories_;

    /**
     * 总卡路里 / Total calories
     */
    @java.lang.Override
    public int getCalories() {
        return calories_;
    }

    /**
     * 总卡路里 / Total calories
     */
    private void setCalories(int value) {

        calories_ = value;
    }

    /**
     * 总卡路里 / Total calories
     */
    private void clearCalories() {

        calories_ = 0;
    }

    public static final int DISTANCE_FIELD_NUMBER = 3;
    private int distance_;

    /**
     * 总距离 / Total distance
     */
    @java.lang.Override
    public int getDistance() {
        return distance_;
    }

    /**
     * 总距离 / Total distance
     */
    private void setDistance(int value) {

        distance_ = value;
    }

    /**
     * 总距离 / Total distance
     */
    private void clearDistance() {

        distance_ = 0;
    }

    public static final int DURATION_FIELD_NUMBER = 4;
    private int duration_;

    /**
     * 总时长 / Total duration
     */
    @java.lang.Override
    public int getDuration() {
        return duration_;
    }

    /**
     * 总时长 / Total duration
     */
    private void setDuration(int value) {

        duration_ = value;
    }

    /**
     * 总时长 / Total duration
     */
    private void clearDuration() {

        duration_ = 0;
    }

    public static final int SPORT_DURATION_FIELD_NUMBER = 5;
    private int sportDuration_;

    /**
     * 运动累计时间 / Total exercise time
     */
    @java.lang.Override
    public int getSportDuration() {
        return sportDuration_;
    }

    /**
     * 运动累计时间 / Total exercise time
     */
    private void setSportDuration(int value) {

        sportDuration_ = value;
    }

    /**
     * 运动累计时间 / Total exercise time
     */
    private void clearSportDuration() {

        sportDuration_ = 0;
    }

    public static final int NUMBER_FIELD_NUMBER = 6;
    private int number_;

    @java.lang.Override
    public int getNumber() {
        return number_;
    }

    private void setNumber(int value) {

        number_ = value;
    }

    private void clearNumber() {

        number_ = 0;
    }

    public static _ActivityCurrent parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _ActivityCurrent parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _ActivityCurrent parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _ActivityCurrent parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _ActivityCurrent parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _ActivityCurrent parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _ActivityCurrent parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static _ActivityCurrent parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _ActivityCurrent parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _ActivityCurrent parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _ActivityCurrent parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static _ActivityCurrent parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_ActivityCurrent prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code _ActivityCurrent}
     */
    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    _ActivityCurrent, Builder> implements
            _ActivityCurrentOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * 总步数 / Total steps
         */
        @java.lang.Override
        public int getSteps() {
            return instance.getSteps();
        }

        /**
         * 总步数 / Total steps
         */
        public Builder setSteps(int value) {
            copyOnWrite();
            instance.setSteps(value);
            return this;
        }

        /**
         * 总步数 / Total steps
         */
        public Builder clearSteps() {
            copyOnWrite();
            instance.clearSteps();
            return this;
        }

        /**
         * 总卡路里 / Total calories
         */
        @java.lang.Override
        public int getCalories() {
            return instance.getCalories();
        }

        /**
         * 总卡路里 / Total calories
         */
        public Builder setCalories(int value) {
            copyOnWrite();
            instance.setCalories(value);
            return this;
        }

        /**
         * 总卡路里 / Total calories
         */
        public Builder clearCalories() {
            copyOnWrite();
            instance.clearCalories();
            return this;
        }

        /**
         * 总距离 / Total distance
         */
        @java.lang.Override
        public int getDistance() {
            return instance.getDistance();
        }

        /**
         * 总距离 / Total distance
         */
        public Builder setDistance(int value) {
            copyOnWrite();
            instance.setDistance(value);
            return this;
        }

        /**
         * 总距离 / Total distance
         */
        public Builder clearDistance() {
            copyOnWrite();
            instance.clearDistance();
            return this;
        }

        /**
         * 总时长 / Total duration
         */
        @java.lang.Override
        public int getDuration() {
            return instance.getDuration();
        }

        /**
         * 总时长 / Total duration
         */
        public Builder setDuration(int value) {
            copyOnWrite();
            instance.setDuration(value);
            return this;
        }

        /**
         * 总时长 / Total duration
         */
        public Builder clearDuration() {
            copyOnWrite();
            instance.clearDuration();
            return this;
        }

        /**
         * 运动累计时间 / Total exercise time
         */
        @java.lang.Override
        public int getSportDuration() {
            return instance.getSportDuration();
        }

        /**
         * 运动累计时间 / Total exercise time
         */
        public Builder setSportDuration(int value) {
            copyOnWrite();
            instance.setSportDuration(value);
            return this;
        }

        /**
         * 运动累计时间 / Total exercise time
         */
        public Builder clearSportDuration() {
            copyOnWrite();
            instance.clearSportDuration();
            return this;
        }

        @java.lang.Override
        public int getNumber() {
            return instance.getNumber();
        }

        public Builder setNumber(int value) {
            copyOnWrite();
            instance.setNumber(value);
            return this;
        }

        public Builder clearNumber() {
            copyOnWrite();
            instance.clearNumber();
            return this;
        }
    }

    @java.lang.Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final java.lang.Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
            java.lang.Object arg0, java.lang.Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new _ActivityCurrent();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                java.lang.Object[] objects = new java.lang.Object[] {
                        "steps_", "calories_", "distance_", "duration_", "sportDuration_", "number_",
                };
                String info =
                        "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u0004\u0002" +
                                "\u0004\u0003\u0004\u0004\u0004\u0005\u0004\u0006\u0004";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<_ActivityCurrent> parser = PARSER;
                if (parser == null) {
                    synchronized (_ActivityCurrent.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<_ActivityCurrent>(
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


    private static final _ActivityCurrent DEFAULT_INSTANCE;

    static {
        _ActivityCurrent defaultInstance = new _ActivityCurrent();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                _ActivityCurrent.class, defaultInstance);
    }

    public static _ActivityCurrent getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<_ActivityCurrent> PARSER;

    public static com.google.protobuf.Parser<_ActivityCurrent> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

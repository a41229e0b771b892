package com.pritezo.wearkit.prototb.internal.pb;

/**
 * 习惯
 */
public final class _HsdHabit extends
        com.google.protobuf.GeneratedMessageLite<
                _HsdHabit, _HsdHabit.Builder> implements
        _HsdHabitOrBuilder {
    private _HsdHabit() {
        label_ = "";
    }

    /**
     * id
     *
     * <code>int32 id = 1;</code>
     */
    public static final int ID_FIELD_NUMBER = 1;
    private int id_;

    /**
     * id
     *
     * <code>int32 id = 1;</code>
     *
     * @return The id.
     */
    @Override
    public int getId() {
        return id_;
    }

    /**
     * id
     *
     * <code>int32 id = 1;</code>
     *
     * @param value The id to set.
     */
    private void setId(int value) {

        id_ = value;
    }

    /**
     * id
     *
     * <code>int32 id = 1;</code>
     */
    private void clearId() {

        id_ = 0;
    }

    /**
     * 种类
     *
     * <code>int32 type = 2;</code>
     */
    public static final int TYPE_FIELD_NUMBER = 2;
    private int type_;

    /**
     * 种类
     *
     * <code>int32 type = 2;</code>
     *
     * @return The type.
     */
    @Override
    public int getType() {
        return type_;
    }

    /**
     * 种类
     *
     * <code>int32 type = 2;</code>
     *
     * @param value The type to set.
     */
    private void setType(int value) {

        type_ = value;
    }

    /**
     * 种类
     *
     * <code>int32 type = 2;</code>
     */
    private void clearType() {

        type_ = 0;
    }

    /**
     * * 标签
     *
     * <code>string label = 3;</code>
     */
    public static final int LABEL_FIELD_NUMBER = 3;
    private String label_;

    /**
     * * 标签
     *
     * <code>string label = 3;</code>
     *
     * @return The label.
     */
    @Override
    public String getLabel() {
        return label_;
    }

    /**
     * * 标签
     *
     * <code>string label = 3;</code>
     *
     * @return The bytes for label.
     */
    @Override
    public com.google.protobuf.ByteString
    getLabelBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(label_);
    }

    /**
     * * 标签
     *
     * <code>string label = 3;</code>
     *
     * @param value The label to set.
     */
    private void setLabel(
            String value) {
        value.getClass();

        label_ = value;
    }

    /**
     * * 标签
     *
     * <code>string label = 3;</code>
     */
    private void clearLabel() {

        label_ = getDefaultInstance().getLabel();
    }

    /**
     * * 标签
     *
     * <code>string label = 3;</code>
     *
     * @param value The bytes for label to set.
     */
    private void setLabelBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        label_ = value.toStringUtf8();

    }

    /**
     * <code>int32 time = 4;</code>
     */
    public static final int TIME_FIELD_NUMBER = 4;
    private int time_;

    /**
     * <code>int32 time = 4;</code>
     *
     * @return The time.
     */
    @Override
    public int getTime() {
        return time_;
    }

    /**
     * <code>int32 time = 4;</code>
     *
     * @param value The time to set.
     */
    private void setTime(int value) {

        time_ = value;
    }

    /**
     * <code>int32 time = 4;</code>
     */
    private void clearTime() {

        time_ = 0;
    }

    /**
     * <code>int32 duration = 5;</code>
     */
    public static final int DURATION_FIELD_NUMBER = 5;
    private int duration_;

    /**
     * <code>int32 duration = 5;</code>
     *
     * @return The duration.
     */
    @Override
    public int getDuration() {
        return duration_;
    }

    /**
     * <code>int32 duration = 5;</code>
     *
     * @param value The duration to set.
     */
    private void setDuration(int value) {

        duration_ = value;
    }

    /**
     * <code>int32 duration = 5;</code>
     */
    private void clearDuration() {

        duration_ = 0;
    }

    /**
     * 重复
     *
     * <code>int32 repeat = 6;</code>
     */
    public static final int REPEAT_FIELD_NUMBER = 6;
    private int repeat_;

    /**
     * 重复
     *
     * <code>int32 repeat = 6;</code>
     *
     * @return The repeat.
     */
    @Override
    public int getRepeat() {
        return repeat_;
    }

    /**
     * 重复
     *
     * <code>int32 repeat = 6;</code>
     *
     * @param value The repeat to set.
     */
    private void setRepeat(int value) {

        repeat_ = value;
    }

    /**
     * 重复
     *
     * <code>int32 repeat = 6;</code>
     */
    private void clearRepeat() {

        repeat_ = 0;
    }

    /**
     * <code>int32 state = 7;</code>
     */
    public static final int STATE_FIELD_NUMBER = 7;
    private int state_;

    /**
     * <code>int32 state = 7;</code>
     *
     * @return The state.
     */
    @Override
    public int getState() {
        return state_;
    }

    /**
     * <code>int32 state = 7;</code>
     *
     * @param value The state to set.
     */
    private void setState(int value) {

        state_ = value;
    }

    /**
     * <code>int32 state = 7;</code>
     */
    private void clearState() {

        state_ = 0;
    }

    /**
     * <code>int32 reachGoalDays = 8;</code>
     */
    public static final int REACHGOALDAYS_FIELD_NUMBER = 8;
    private int reachGoalDays_;

    /**
     * <code>int32 reachGoalDays = 8;</code>
     *
     * @return The reachGoalDays.
     */
    @Override
    public int getReachGoalDays() {
        return reachGoalDays_;
    }

    /**
     * <code>int32 reachGoalDays = 8;</code>
     *
     * @param value The reachGoalDays to set.
     */
    private void setReachGoalDays(int value) {

        reachGoalDays_ = value;
    }

    /**
     * <code>int32 reachGoalDays = 8;</code>
     */
    private void clearReachGoalDays() {

        reachGoalDays_ = 0;
    }

    /**
     * <code>int32 maxReachGoalDays = 9;</code>
     */
    public static final int MAXREACHGOALDAYS_FIELD_NUMBER = 9;
    private int maxReachGoalDays_;

    /**
     * <code>int32 maxReachGoalDays = 9;</code>
     *
     * @return The maxReachGoalDays.
     */
    @Override
    public int getMaxReachGoalDays() {
        return maxReachGoalDays_;
    }

    /**
     * <code>int32 maxReachGoalDays = 9;</code>
     *
     * @param value The maxReachGoalDays to set.
     */
    private void setMaxReachGoalDays(int value) {

        maxReachGoalDays_ = value;
    }

    /**
     * <code>int32 maxReachGoalDays = 9;</code>
     */
    private void clearMaxReachGoalDays() {

        maxReachGoalDays_ = 0;
    }

    /**
     * 任务天数
     *
     * <code>int32 taskDays = 10;</code>
     */
    public static final int TASKDAYS_FIELD_NUMBER = 10;
    private int taskDays_;

    /**
     * 任务天数
     *
     * <code>int32 taskDays = 10;</code>
     *
     * @return The taskDays.
     */
    @Override
    public int getTaskDays() {
        return taskDays_;
    }

    /**
     * 任务天数
     *
     * <code>int32 taskDays = 10;</code>
     *
     * @param value The taskDays to set.
     */
    private void setTaskDays(int value) {

        taskDays_ = value;
    }

    /**
     * 任务天数
     *
     * <code>int32 taskDays = 10;</code>
     */
    private void clearTaskDays() {

        taskDays_ = 0;
    }

    /**
     * 关联功能
     *
     * <code>int32 associatedFunction = 11;</code>
     */
    public static final int ASSOCIATEDFUNCTION_FIELD_NUMBER = 11;
    private int associatedFunction_;

    /**
     * 关联功能
     *
     * <code>int32 associatedFunction = 11;</code>
     *
     * @return The associatedFunction.
     */
    @Override
    public int getAssociatedFunction() {
        return associatedFunction_;
    }

    /**
     * 关联功能
     *
     * <code>int32 associatedFunction = 11;</code>
     *
     * @param value The associatedFunction to set.
     */
    private void setAssociatedFunction(int value) {

        associatedFunction_ = value;
    }

    /**
     * 关联功能
     *
     * <code>int32 associatedFunction = 11;</code>
     */
    private void clearAssociatedFunction() {

        associatedFunction_ = 0;
    }

    /**
     * * 提醒 提醒时长
     *
     * <code>int32 remindDuration = 12;</code>
     */
    public static final int REMINDDURATION_FIELD_NUMBER = 12;
    private int remindDuration_;

    /**
     * * 提醒 提醒时长
     *
     * <code>int32 remindDuration = 12;</code>
     *
     * @return The remindDuration.
     */
    @Override
    public int getRemindDuration() {
        return remindDuration_;
    }

    /**
     * * 提醒 提醒时长
     *
     * <code>int32 remindDuration = 12;</code>
     *
     * @param value The remindDuration to set.
     */
    private void setRemindDuration(int value) {

        remindDuration_ = value;
    }

    /**
     * * 提醒 提醒时长
     *
     * <code>int32 remindDuration = 12;</code>
     */
    private void clearRemindDuration() {

        remindDuration_ = 0;
    }

    /**
     * <code>int32 remindAdvance = 13;</code>
     */
    public static final int REMINDADVANCE_FIELD_NUMBER = 13;
    private int remindAdvance_;

    /**
     * <code>int32 remindAdvance = 13;</code>
     *
     * @return The remindAdvance.
     */
    @Override
    public int getRemindAdvance() {
        return remindAdvance_;
    }

    /**
     * <code>int32 remindAdvance = 13;</code>
     *
     * @param value The remindAdvance to set.
     */
    private void setRemindAdvance(int value) {

        remindAdvance_ = value;
    }

    /**
     * <code>int32 remindAdvance = 13;</code>
     */
    private void clearRemindAdvance() {

        remindAdvance_ = 0;
    }

    /**
     * <code>int32 latestAchieveGoalMonth = 14;</code>
     */
    public static final int LATESTACHIEVEGOALMONTH_FIELD_NUMBER = 14;
    private int latestAchieveGoalMonth_;

    /**
     * <code>int32 latestAchieveGoalMonth = 14;</code>
     *
     * @return The latestAchieveGoalMonth.
     */
    @Override
    public int getLatestAchieveGoalMonth() {
        return latestAchieveGoalMonth_;
    }

    /**
     * <code>int32 latestAchieveGoalMonth = 14;</code>
     *
     * @param value The latestAchieveGoalMonth to set.
     */
    private void setLatestAchieveGoalMonth(int value) {

        latestAchieveGoalMonth_ = value;
    }

    /**
     * <code>int32 latestAchieveGoalMonth = 14;</code>
     */
    private void clearLatestAchieveGoalMonth() {

        latestAchieveGoalMonth_ = 0;
    }

    /**
     * <code>int32 latestAchieveGoalDay = 15;</code>
     */
    public static final int LATESTACHIEVEGOALDAY_FIELD_NUMBER = 15;
    private int latestAchieveGoalDay_;

    /**
     * <code>int32 latestAchieveGoalDay = 15;</code>
     *
     * @return The latestAchieveGoalDay.
     */
    @Override
    public int getLatestAchieveGoalDay() {
        return latestAchieveGoalDay_;
    }

    /**
     * <code>int32 latestAchieveGoalDay = 15;</code>
     *
     * @param value The latestAchieveGoalDay to set.
     */
    private void setLatestAchieveGoalDay(int value) {

        latestAchieveGoalDay_ = value;
    }

    /**
     * <code>int32 latestAchieveGoalDay = 15;</code>
     */
    private void clearLatestAchieveGoalDay() {

        latestAchieveGoalDay_ = 0;
    }

    /**
     * <code>int32 achieveGoalRepeat = 16;</code>
     */
    public static final int ACHIEVEGOALREPEAT_FIELD_NUMBER = 16;
    private int achieveGoalRepeat_;

    /**
     * <code>int32 achieveGoalRepeat = 16;</code>
     *
     * @return The achieveGoalRepeat.
     */
    @Override
    public int getAchieveGoalRepeat() {
        return achieveGoalRepeat_;
    }

    /**
     * <code>int32 achieveGoalRepeat = 16;</code>
     *
     * @param value The achieveGoalRepeat to set.
     */
    private void setAchieveGoalRepeat(int value) {

        achieveGoalRepeat_ = value;
    }

    /**
     * <code>int32 achieveGoalRepeat = 16;</code>
     */
    private void clearAchieveGoalRepeat() {

        achieveGoalRepeat_ = 0;
    }

    public static _HsdHabit parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _HsdHabit parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _HsdHabit parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _HsdHabit parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _HsdHabit parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _HsdHabit parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _HsdHabit parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static _HsdHabit parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _HsdHabit parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _HsdHabit parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _HsdHabit parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static _HsdHabit parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_HsdHabit prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static _HsdHabit getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static com.google.protobuf.Parser<_HsdHabit> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    public final Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new _HsdHabit();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "id_",
                        "type_",
                        "label_",
                        "time_",
                        "duration_",
                        "repeat_",
                        "state_",
                        "reachGoalDays_",
                        "maxReachGoalDays_",
                        "taskDays_",
                        "associatedFunction_",
                        "remindDuration_",
                        "remindAdvance_",
                        "latestAchieveGoalMonth_",
                        "latestAchieveGoalDay_",
                        "achieveGoalRepeat_",
                };
                String info =
                        "\u0000\u0010\u0000\u0000\u0001\u0010\u0010\u0000\u0000\u0000\u0001\u0004\u0002" +
                                "\u0004\u0003\u0208\u0004\u0004\u0005\u0004\u0006\u0004\u0007\u0004\b\u0004\t\u0004" +
                                "\n\u0004\u000b\u0004\f\u0004\r\u0004\u000e\u0004\u000f\u0004\u0010\u0004";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<_HsdHabit> parser = PARSER;
                if (parser == null) {
                    synchronized (_HsdHabit.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER = parser =
                                    new DefaultInstanceBasedParser<_HsdHabit>(
                                            DEFAULT_INSTANCE);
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

    /**
     * 习惯
     */
    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    _HsdHabit, Builder> implements
            _HsdHabitOrBuilder {
        // Construct using _HsdHabit.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        /**
         * id
         *
         * <code>int32 id = 1;</code>
         *
         * @return The id.
         */
        @Override
        public int getId() {
            return instance.getId();
        }

        /**
         * id
         *
         * <code>int32 id = 1;</code>
         *
         * @param value The id to set.
         */
        public Builder setId(int value) {
            copyOnWrite();
            instance.setId(value);
            return this;
        }

        /**
         * id
         *
         * <code>int32 id = 1;</code>
         */
        public Builder clearId() {
            copyOnWrite();
            instance.clearId();
            return this;
        }

        /**
         * 种类
         *
         * <code>int32 type = 2;</code>
         *
         * @return The type.
         */
        @Override
        public int getType() {
            return instance.getType();
        }

        /**
         * 种类
         *
         * <code>int32 type = 2;</code>
         *
         * @param value The type to set.
         */
        public Builder setType(int value) {
            copyOnWrite();
            instance.setType(value);
            return this;
        }

        /**
         * 种类
         *
         * <code>int32 type = 2;</code>
         */
        public Builder clearType() {
            copyOnWrite();
            instance.clearType();
            return this;
        }

        /**
         * * 标签
         *
         * <code>string label = 3;</code>
         *
         * @return The label.
         */
        @Override
        public String getLabel() {
            return instance.getLabel();
        }

        /**
         * * 标签
         *
         * <code>string label = 3;</code>
         *
         * @return The bytes for label.
         */
        @Override
        public com.google.protobuf.ByteString
        getLabelBytes() {
            return instance.getLabelBytes();
        }

        /**
         * * 标签
         *
         * <code>string label = 3;</code>
         *
         * @param value The label to set.
         */
        public Builder setLabel(
                String value) {
            copyOnWrite();
            instance.setLabel(value);
            return this;
        }

        /**
         * * 标签
         *
         * <code>string label = 3;</code>
         */
        public Builder clearLabel() {
            copyOnWrite();
            instance.clearLabel();
            return this;
        }

        /**
         * * 标签
         *
         * <code>string label = 3;</code>
         *
         * @param value The bytes for label to set.
         */
        public Builder setLabelBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setLabelBytes(value);
            return this;
        }

        /**
         * <code>int32 time = 4;</code>
         *
         * @return The time.
         */
        @Override
        public int getTime() {
            return instance.getTime();
        }

        /**
         * <code>int32 time = 4;</code>
         *
         * @param value The time to set.
         */
        public Builder setTime(int value) {
            copyOnWrite();
            instance.setTime(value);
            return this;
        }

        /**
         * <code>int32 time = 4;</code>
         */
        public Builder clearTime() {
            copyOnWrite();
            instance.clearTime();
            return this;
        }

        /**
         * <code>int32 duration = 5;</code>
         *
         * @return The duration.
         */
        @Override
        public int getDuration() {
            return instance.getDuration();
        }

        /**
         * <code>int32 duration = 5;</code>
         *
         * @param value The duration to set.
         */
        public Builder setDuration(int value) {
            copyOnWrite();
            instance.setDuration(value);
            return this;
        }

        /**
         * <code>int32 duration = 5;</code>
         */
        public Builder clearDuration() {
            copyOnWrite();
            instance.clearDuration();
            return this;
        }

        /**
         * 重复
         *
         * <code>int32 repeat = 6;</code>
         *
         * @return The repeat.
         */
        @Override
        public int getRepeat() {
            return instance.getRepeat();
        }

        /**
         * 重复
         *
         * <code>int32 repeat = 6;</code>
         *
         * @param value The repeat to set.
         */
        public Builder setRepeat(int value) {
            copyOnWrite();
            instance.setRepeat(value);
            return this;
        }

        /**
         * 重复
         *
         * <code>int32 repeat = 6;</code>
         */
        public Builder clearRepeat() {
            copyOnWrite();
            instance.clearRepeat();
            return this;
        }

        /**
         * <code>int32 state = 7;</code>
         *
         * @return The state.
         */
        @Override
        public int getState() {
            return instance.getState();
        }

        /**
         * <code>int32 state = 7;</code>
         *
         * @param value The state to set.
         */
        public Builder setState(int value) {
            copyOnWrite();
            instance.setState(value);
            return this;
        }

        /**
         * <code>int32 state = 7;</code>
         */
        public Builder clearState() {
            copyOnWrite();
            instance.clearState();
            return this;
        }

        /**
         * <code>int32 reachGoalDays = 8;</code>
         *
         * @return The reachGoalDays.
         */
        @Override
        public int getReachGoalDays() {
            return instance.getReachGoalDays();
        }

        /**
         * <code>int32 reachGoalDays = 8;</code>
         *
         * @param value The reachGoalDays to set.
         */
        public Builder setReachGoalDays(int value) {
            copyOnWrite();
            instance.setReachGoalDays(value);
            return this;
        }

        /**
         * <code>int32 reachGoalDays = 8;</code>
         */
        public Builder clearReachGoalDays() {
            copyOnWrite();
            instance.clearReachGoalDays();
            return this;
        }

        /**
         * <code>int32 maxReachGoalDays = 9;</code>
         *
         * @return The maxReachGoalDays.
         */
        @Override
        public int getMaxReachGoalDays() {
            return instance.getMaxReachGoalDays();
        }

        /**
         * <code>int32 maxReachGoalDays = 9;</code>
         *
         * @param value The maxReachGoalDays to set.
         */
        public Builder setMaxReachGoalDays(int value) {
            copyOnWrite();
            instance.setMaxReachGoalDays(value);
            return this;
        }

        /**
         * <code>int32 maxReachGoalDays = 9;</code>
         */
        public Builder clearMaxReachGoalDays() {
            copyOnWrite();
            instance.clearMaxReachGoalDays();
            return this;
        }

        /**
         * 任务天数
         *
         * <code>int32 taskDays = 10;</code>
         *
         * @return The taskDays.
         */
        @Override
        public int getTaskDays() {
            return instance.getTaskDays();
        }

        /**
         * 任务天数
         *
         * <code>int32 taskDays = 10;</code>
         *
         * @param value The taskDays to set.
         */
        public Builder setTaskDays(int value) {
            copyOnWrite();
            instance.setTaskDays(value);
            return this;
        }

        /**
         * 任务天数
         *
         * <code>int32 taskDays = 10;</code>
         */
        public Builder clearTaskDays() {
            copyOnWrite();
            instance.clearTaskDays();
            return this;
        }

        /**
         * 关联功能
         *
         * <code>int32 associatedFunction = 11;</code>
         *
         * @return The associatedFunction.
         */
        @Override
        public int getAssociatedFunction() {
            return instance.getAssociatedFunction();
        }

        /**
         * 关联功能
         *
         * <code>int32 associatedFunction = 11;</code>
         *
         * @param value The associatedFunction to set.
         */
        public Builder setAssociatedFunction(int value) {
            copyOnWrite();
            instance.setAssociatedFunction(value);
            return this;
        }

        /**
         * 关联功能
         *
         * <code>int32 associatedFunction = 11;</code>
         */
        public Builder clearAssociatedFunction() {
            copyOnWrite();
            instance.clearAssociatedFunction();
            return this;
        }

        /**
         * * 提醒 提醒时长
         *
         * <code>int32 remindDuration = 12;</code>
         *
         * @return The remindDuration.
         */
        @Override
        public int getRemindDuration() {
            return instance.getRemindDuration();
        }

        /**
         * * 提醒 提醒时长
         *
         * <code>int32 remindDuration = 12;</code>
         *
         * @param value The remindDuration to set.
         */
        public Builder setRemindDuration(int value) {
            copyOnWrite();
            instance.setRemindDuration(value);
            return this;
        }

        /**
         * * 提醒 提醒时长
         *
         * <code>int32 remindDuration = 12;</code>
         */
        public Builder clearRemindDuration() {
            copyOnWrite();
            instance.clearRemindDuration();
            return this;
        }

        /**
         * <code>int32 remindAdvance = 13;</code>
         *
         * @return The remindAdvance.
         */
        @Override
        public int getRemindAdvance() {
            return instance.getRemindAdvance();
        }

        /**
         * <code>int32 remindAdvance = 13;</code>
         *
         * @param value The remindAdvance to set.
         */
        public Builder setRemindAdvance(int value) {
            copyOnWrite();
            instance.setRemindAdvance(value);
            return this;
        }

        /**
         * <code>int32 remindAdvance = 13;</code>
         */
        public Builder clearRemindAdvance() {
            copyOnWrite();
            instance.clearRemindAdvance();
            return this;
        }

        /**
         * <code>int32 latestAchieveGoalMonth = 14;</code>
         *
         * @return The latestAchieveGoalMonth.
         */
        @Override
        public int getLatestAchieveGoalMonth() {
            return instance.getLatestAchieveGoalMonth();
        }

        /**
         * <code>int32 latestAchieveGoalMonth = 14;</code>
         *
         * @param value The latestAchieveGoalMonth to set.
         */
        public Builder setLatestAchieveGoalMonth(int value) {
            copyOnWrite();
            instance.setLatestAchieveGoalMonth(value);
            return this;
        }

        /**
         * <code>int32 latestAchieveGoalMonth = 14;</code>
         */
        public Builder clearLatestAchieveGoalMonth() {
            copyOnWrite();
            instance.clearLatestAchieveGoalMonth();
            return this;
        }

        /**
         * <code>int32 latestAchieveGoalDay = 15;</code>
         *
         * @return The latestAchieveGoalDay.
         */
        @Override
        public int getLatestAchieveGoalDay() {
            return instance.getLatestAchieveGoalDay();
        }

        /**
         * <code>int32 latestAchieveGoalDay = 15;</code>
         *
         * @param value The latestAchieveGoalDay to set.
         */
        public Builder setLatestAchieveGoalDay(int value) {
            copyOnWrite();
            instance.setLatestAchieveGoalDay(value);
            return this;
        }

        /**
         * <code>int32 latestAchieveGoalDay = 15;</code>
         */
        public Builder clearLatestAchieveGoalDay() {
            copyOnWrite();
            instance.clearLatestAchieveGoalDay();
            return this;
        }

        /**
         * <code>int32 achieveGoalRepeat = 16;</code>
         *
         * @return The achieveGoalRepeat.
         */
        @Override
        public int getAchieveGoalRepeat() {
            return instance.getAchieveGoalRepeat();
        }

        /**
         * <code>int32 achieveGoalRepeat = 16;</code>
         *
         * @param value The achieveGoalRepeat to set.
         */
        public Builder setAchieveGoalRepeat(int value) {
            copyOnWrite();
            instance.setAchieveGoalRepeat(value);
            return this;
        }

        /**
         * <code>int32 achieveGoalRepeat = 16;</code>
         */
        public Builder clearAchieveGoalRepeat() {
            copyOnWrite();
            instance.clearAchieveGoalRepeat();
            return this;
        }
    }

    private static volatile com.google.protobuf.Parser<_HsdHabit> PARSER;
    private static final _HsdHabit DEFAULT_INSTANCE;

    static {
        _HsdHabit defaultInstance = new _HsdHabit();
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                _HsdHabit.class, defaultInstance);
    }
}

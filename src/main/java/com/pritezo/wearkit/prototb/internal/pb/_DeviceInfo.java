package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class _DeviceInfo extends GeneratedMessageLite<_DeviceInfo, _DeviceInfo.Builder> implements _DeviceInfoOrBuilder {
    private _DeviceInfo() {
        project_ = "";
        version_ = "";
        brand_ = "";
        model_ = "";
        serial_ = "";
        mainBoard_ = "";
        ability_ = ByteString.EMPTY;
        activity_ = ByteString.EMPTY;
        notifications_ = ByteString.EMPTY;
    }

    // Presence bits: 1 = shape, 2 = preview, 4 = limits, 8 = video
    private int bitField0_;

    public interface LimitsOrBuilder extends MessageLiteOrBuilder {
        int getBuiltInDial();

        int getCloudDial();

        int getAlarm();

        int getContact();

        List<Integer> getRemindList();

        int getRemindCount();

        int getRemind(int index);

        int getWorldClock();
    }

    public static final class Limits extends GeneratedMessageLite<Limits, Limits.Builder> implements LimitsOrBuilder {
        private Limits() {
            remind_ = emptyIntList();
        }

        public static final int BUILTINDIAL_FIELD_NUMBER = 1;
        private int builtInDial_;

        @Override
        public int getBuiltInDial() {
            return builtInDial_;
        }

        private void setBuiltInDial(int value) {
            builtInDial_ = value;
        }

        private void clearBuiltInDial() {

            builtInDial_ = 0;
        }

        public static final int CLOUDDIAL_FIELD_NUMBER = 2;
        private int cloudDial_;

        @Override
        public int getCloudDial() {
            return cloudDial_;
        }

        private void setCloudDial(int value) {
            cloudDial_ = value;
        }

        private void clearCloudDial() {

            cloudDial_ = 0;
        }

        public static final int ALARM_FIELD_NUMBER = 3;
        private int alarm_;

        @Override
        public int getAlarm() {
            return alarm_;
        }

        private void setAlarm(int value) {
            alarm_ = value;
        }

        private void clearAlarm() {

            alarm_ = 0;
        }

        public static final int CONTACT_FIELD_NUMBER = 4;
        private int contact_;

        @Override
        public int getContact() {
            return contact_;
        }

        private void setContact(int value) {
            contact_ = value;
        }

        private void clearContact() {

            contact_ = 0;
        }

        public static final int REMIND_FIELD_NUMBER = 5;
        private Internal.IntList remind_;

        @Override
        public List<Integer> getRemindList() {
            return remind_;
        }

        @Override
        public int getRemindCount() {
            return remind_.size();
        }

        @Override
        public int getRemind(int index) {
            return remind_.getInt(index);
        }

        private int remindMemoizedSerializedSize = -1;

        private void ensureRemindIsMutable() {
            Internal.IntList tmp = remind_;
            if (!tmp.isModifiable()) {
                remind_ =
                        GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setRemind(
                int index, int value) {
            ensureRemindIsMutable();
            remind_.setInt(index, value);
        }

        private void addRemind(int value) {
            ensureRemindIsMutable();
            remind_.addInt(value);
        }

        private void addAllRemind(
                Iterable<? extends Integer> values) {
            ensureRemindIsMutable();
            AbstractMessageLite.addAll(
                    values, remind_);
        }

        private void clearRemind() {
            remind_ = emptyIntList();
        }

        public static final int WORLDCLOCK_FIELD_NUMBER = 6;
        private int worldClock_;

        @Override
        public int getWorldClock() {
            return worldClock_;
        }

        private void setWorldClock(int value) {
            worldClock_ = value;
        }

        private void clearWorldClock() {

            worldClock_ = 0;
        }

        public static Limits parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Limits parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Limits parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Limits parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Limits parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Limits parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Limits parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static Limits parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Limits parseDelimitedFrom(InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static Limits parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Limits parseFrom(CodedInputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static Limits parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(Limits prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<
                Limits, Builder> implements LimitsOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            @Override
            public int getBuiltInDial() {
                return instance.getBuiltInDial();
            }

            public Builder setBuiltInDial(int value) {
                copyOnWrite();
                instance.setBuiltInDial(value);
                return this;
            }

            public Builder clearBuiltInDial() {
                copyOnWrite();
                instance.clearBuiltInDial();
                return this;
            }

            @Override
            public int getCloudDial() {
                return instance.getCloudDial();
            }

            public Builder setCloudDial(int value) {
                copyOnWrite();
                instance.setCloudDial(value);
                return this;
            }

            public Builder clearCloudDial() {
                copyOnWrite();
                instance.clearCloudDial();
                return this;
            }

            @Override
            public int getAlarm() {
                return instance.getAlarm();
            }

            public Builder setAlarm(int value) {
                copyOnWrite();
                instance.setAlarm(value);
                return this;
            }

            public Builder clearAlarm() {
                copyOnWrite();
                instance.clearAlarm();
                return this;
            }

            @Override
            public int getContact() {
                return instance.getContact();
            }

            public Builder setContact(int value) {
                copyOnWrite();
                instance.setContact(value);
                return this;
            }

            public Builder clearContact() {
                copyOnWrite();
                instance.clearContact();
                return this;
            }

            @Override
            public List<Integer> getRemindList() {
                return Collections.unmodifiableList(
                        instance.getRemindList());
            }

            @Override
            public int getRemindCount() {
                return instance.getRemindCount();
            }

            @Override
            public int getRemind(int index) {
                return instance.getRemind(index);
            }

            public Builder setRemind(
                    int index, int value) {
                copyOnWrite();
                instance.setRemind(index, value);
                return this;
            }

            public Builder addRemind(int value) {
                copyOnWrite();
                instance.addRemind(value);
                return this;
            }

            public Builder addAllRemind(
                    Iterable<? extends Integer> values) {
                copyOnWrite();
                instance.addAllRemind(values);
                return this;
            }

            public Builder clearRemind() {
                copyOnWrite();
                instance.clearRemind();
                return this;
            }

            @Override
            public int getWorldClock() {
                return instance.getWorldClock();
            }

            public Builder setWorldClock(int value) {
                copyOnWrite();
                instance.setWorldClock(value);
                return this;
            }

            public Builder clearWorldClock() {
                copyOnWrite();
                instance.clearWorldClock();
                return this;
            }
        }

        @Override
        public final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new Limits();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "builtInDial_",
                            "cloudDial_",
                            "alarm_",
                            "contact_",
                            "remind_",
                            "worldClock_",
                    };
                    // Field layout read by the protobuf runtime
                    String info =
                            "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0001\u0000" +
                                    "\u0001\u0004\u0002\u0004\u0003\u0004\u0004\u0004\u0005'\u0006" +
                                    "\u0004";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    Parser<Limits> parser = PARSER;
                    if (parser == null) {
                        synchronized (Limits.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<Limits>(DEFAULT_INSTANCE);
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

        private static final Limits DEFAULT_INSTANCE;

        static {
            Limits defaultInstance = new Limits();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(Limits.class, defaultInstance);
        }

        public static Limits getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile Parser<Limits> PARSER;

        public static Parser<Limits> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public static final int PROJECT_FIELD_NUMBER = 1;
    private String project_;

    @Override
    public String getProject() {
        return project_;
    }

    @Override
    public ByteString
    getProjectBytes() {
        return ByteString.copyFromUtf8(project_);
    }

    private void setProject(
            String value) {
        value.getClass();

        project_ = value;
    }

    private void clearProject() {

        project_ = getDefaultInstance().getProject();
    }

    private void setProjectBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        project_ = value.toStringUtf8();

    }

    public static final int VERSION_FIELD_NUMBER = 2;
    private String version_;

    @Override
    public String getVersion() {
        return version_;
    }

    @Override
    public ByteString
    getVersionBytes() {
        return ByteString.copyFromUtf8(version_);
    }

    private void setVersion(
            String value) {
        value.getClass();

        version_ = value;
    }

    private void clearVersion() {

        version_ = getDefaultInstance().getVersion();
    }

    private void setVersionBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        version_ = value.toStringUtf8();

    }

    public static final int BRAND_FIELD_NUMBER = 3;
    private String brand_;

    @Override
    public String getBrand() {
        return brand_;
    }

    @Override
    public ByteString
    getBrandBytes() {
        return ByteString.copyFromUtf8(brand_);
    }

    private void setBrand(
            String value) {
        value.getClass();

        brand_ = value;
    }

    private void clearBrand() {

        brand_ = getDefaultInstance().getBrand();
    }

    private void setBrandBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        brand_ = value.toStringUtf8();

    }

    public static final int MODEL_FIELD_NUMBER = 4;
    private String model_;

    @Override
    public String getModel() {
        return model_;
    }

    @Override
    public ByteString
    getModelBytes() {
        return ByteString.copyFromUtf8(model_);
    }

    private void setModel(
            String value) {
        value.getClass();

        model_ = value;
    }

    private void clearModel() {

        model_ = getDefaultInstance().getModel();
    }

    private void setModelBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        model_ = value.toStringUtf8();

    }

    public static final int SERIAL_FIELD_NUMBER = 5;
    private String serial_;

    @Override
    public String getSerial() {
        return serial_;
    }

    @Override
    public ByteString
    getSerialBytes() {
        return ByteString.copyFromUtf8(serial_);
    }

    private void setSerial(
            String value) {
        value.getClass();

        serial_ = value;
    }

    private void clearSerial() {

        serial_ = getDefaultInstance().getSerial();
    }

    private void setSerialBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        serial_ = value.toStringUtf8();

    }

    public static final int MAINBOARD_FIELD_NUMBER = 6;
    private String mainBoard_;

    @Override
    public String getMainBoard() {
        return mainBoard_;
    }

    @Override
    public ByteString
    getMainBoardBytes() {
        return ByteString.copyFromUtf8(mainBoard_);
    }

    private void setMainBoard(
            String value) {
        value.getClass();

        mainBoard_ = value;
    }

    private void clearMainBoard() {

        mainBoard_ = getDefaultInstance().getMainBoard();
    }

    private void setMainBoardBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        mainBoard_ = value.toStringUtf8();

    }

    public static final int SHAPE_FIELD_NUMBER = 7;
    private _Shape shape_;

    @Override
    public boolean hasShape() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    @Override
    public _Shape getShape() {
        return shape_ == null ? _Shape.getDefaultInstance() : shape_;
    }

    private void setShape(_Shape value) {
        value.getClass();
        shape_ = value;
        bitField0_ |= 0x00000001;
    }

    private void mergeShape(_Shape value) {
        value.getClass();
        if (shape_ != null &&
                shape_ != _Shape.getDefaultInstance()) {
            shape_ =
                    _Shape.newBuilder(shape_).mergeFrom(value).buildPartial();
        } else {
            shape_ = value;
        }
        bitField0_ |= 0x00000001;
    }

    private void clearShape() {
        shape_ = null;
        bitField0_ &= ~0x00000001;
    }

    public static final int ABILITY_FIELD_NUMBER = 8;
    private ByteString ability_;

    @Override
    public ByteString getAbility() {
        return ability_;
    }

    private void setAbility(ByteString value) {
        value.getClass();

        ability_ = value;
    }

    private void clearAbility() {

        ability_ = getDefaultInstance().getAbility();
    }

    public static final int ACTIVITY_FIELD_NUMBER = 9;
    private ByteString activity_;

    @Override
    public ByteString getActivity() {
        return activity_;
    }

    private void setActivity(ByteString value) {
        value.getClass();

        activity_ = value;
    }

    private void clearActivity() {

        activity_ = getDefaultInstance().getActivity();
    }

    public static final int SLEEPALGORITHM_FIELD_NUMBER = 10;
    private int sleepAlgorithm_;

    @Override
    public int getSleepAlgorithm() {
        return sleepAlgorithm_;
    }

    private void setSleepAlgorithm(int value) {

        sleepAlgorithm_ = value;
    }

    private void clearSleepAlgorithm() {

        sleepAlgorithm_ = 0;
    }

    public static final int PREVIEW_FIELD_NUMBER = 11;
    private _Shape preview_;

    @Override
    public boolean hasPreview() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    @Override
    public _Shape getPreview() {
        return preview_ == null ? _Shape.getDefaultInstance() : preview_;
    }

    private void setPreview(_Shape value) {
        value.getClass();
        preview_ = value;
        bitField0_ |= 0x00000002;
    }

    private void mergePreview(_Shape value) {
        value.getClass();
        if (preview_ != null &&
                preview_ != _Shape.getDefaultInstance()) {
            preview_ =
                    _Shape.newBuilder(preview_).mergeFrom(value).buildPartial();
        } else {
            preview_ = value;
        }
        bitField0_ |= 0x00000002;
    }

    private void clearPreview() {
        preview_ = null;
        bitField0_ &= ~0x00000002;
    }

    public static final int LIMITS_FIELD_NUMBER = 12;
    private Limits limits_;

    @Override
    public boolean hasLimits() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    @Override
    public Limits getLimits() {
        return limits_ == null ? Limits.getDefaultInstance() : limits_;
    }

    private void setLimits(Limits value) {
        value.getClass();
        limits_ = value;
        bitField0_ |= 0x00000004;
    }

    private void mergeLimits(Limits value) {
        value.getClass();
        if (limits_ != null &&
                limits_ != Limits.getDefaultInstance()) {
            limits_ =
                    Limits.newBuilder(limits_).mergeFrom(value).buildPartial();
        } else {
            limits_ = value;
        }
        bitField0_ |= 0x00000004;
    }

    private void clearLimits() {
        limits_ = null;
        bitField0_ &= ~0x00000004;
    }

    public static final int NOTIFICATIONS_FIELD_NUMBER = 13;
    private ByteString notifications_;

    @Override
    public ByteString getNotifications() {
        return notifications_;
    }

    private void setNotifications(ByteString value) {
        value.getClass();

        notifications_ = value;
    }

    private void clearNotifications() {

        notifications_ = getDefaultInstance().getNotifications();
    }

    public static final int COMPANYID_FIELD_NUMBER = 14;
    private int companyId_;

    @Override
    public int getCompanyId() {
        return companyId_;
    }

    private void setCompanyId(int value) {

        companyId_ = value;
    }

    private void clearCompanyId() {

        companyId_ = 0;
    }

    public static final int PRODUCTTYPE_FIELD_NUMBER = 15;
    private int productType_;

    @Override
    public int getProductType() {
        return productType_;
    }

    private void setProductType(int value) {

        productType_ = value;
    }

    private void clearProductType() {

        productType_ = 0;
    }

    public static final int VIDEO_FIELD_NUMBER = 16;
    private _Shape video_;

    @Override
    public boolean hasVideo() {
        return ((bitField0_ & 0x00000008) != 0);
    }

    @Override
    public _Shape getVideo() {
        return video_ == null ? _Shape.getDefaultInstance() : video_;
    }

    private void setVideo(_Shape value) {
        value.getClass();
        video_ = value;
        bitField0_ |= 0x00000008;
    }

    private void mergeVideo(_Shape value) {
        value.getClass();
        if (video_ != null &&
                video_ != _Shape.getDefaultInstance()) {
            video_ =
                    _Shape.newBuilder(video_).mergeFrom(value).buildPartial();
        } else {
            video_ = value;
        }
        bitField0_ |= 0x00000008;
    }

    private void clearVideo() {
        video_ = null;
        bitField0_ &= ~0x00000008;
    }

    public static final int PLATFORM_FIELD_NUMBER = 17;
    private int platform_;

    @Override
    public int getPlatform() {
        return platform_;
    }

    private void setPlatform(int value) {

        platform_ = value;
    }

    private void clearPlatform() {

        platform_ = 0;
    }

    public static final int DIALFEATURES_FIELD_NUMBER = 18;
    private int dialFeatures_;

    @Override
    public int getDialFeatures() {
        return dialFeatures_;
    }

    private void setDialFeatures(int value) {

        dialFeatures_ = value;
    }

    private void clearDialFeatures() {

        dialFeatures_ = 0;
    }

    public static final int DEVICESPEECHSCENE_FIELD_NUMBER = 19;
    private int deviceSpeechScene_;

    @Override
    public int getDeviceSpeechScene() {
        return deviceSpeechScene_;
    }

    private void setDeviceSpeechScene(int value) {

        deviceSpeechScene_ = value;
    }

    private void clearDeviceSpeechScene() {

        deviceSpeechScene_ = 0;
    }

    public static final int APPSPEECHSCENE_FIELD_NUMBER = 20;
    private int appSpeechScene_;

    @Override
    public int getAppSpeechScene() {
        return appSpeechScene_;
    }

    private void setAppSpeechScene(int value) {

        appSpeechScene_ = value;
    }

    private void clearAppSpeechScene() {

        appSpeechScene_ = 0;
    }

    public static final int AISDKS_FIELD_NUMBER = 21;
    private int aiSDKs_;

    @Override
    public int getAiSDKs() {
        return aiSDKs_;
    }

    private void setAiSDKs(int value) {

        aiSDKs_ = value;
    }

    private void clearAiSDKs() {

        aiSDKs_ = 0;
    }

    public static final int AITEXTBYTES_FIELD_NUMBER = 22;
    private int aiTextBytes_;

    @Override
    public int getAiTextBytes() {
        return aiTextBytes_;
    }

    private void setAiTextBytes(int value) {

        aiTextBytes_ = value;
    }

    private void clearAiTextBytes() {

        aiTextBytes_ = 0;
    }

    public static _DeviceInfo parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _DeviceInfo parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _DeviceInfo parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _DeviceInfo parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _DeviceInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static _DeviceInfo parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static _DeviceInfo parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static _DeviceInfo parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _DeviceInfo parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static _DeviceInfo parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static _DeviceInfo parseFrom(CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static _DeviceInfo parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(_DeviceInfo prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<
            _DeviceInfo, Builder> implements _DeviceInfoOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
        public Builder setLimits(Limits.Builder  builderForValue) {
            copyOnWrite();
            instance.setLimits((com.pritezo.wearkit.prototb.internal.pb._DeviceInfo.Limits) builderForValue.build());
            return this;
        }

        public Builder setPreview(_Shape.Builder builderForValue) {
            copyOnWrite();
            instance.setPreview((com.pritezo.wearkit.prototb.internal.pb._Shape) builderForValue.build());
            return this;
        }

        public Builder setShape(_Shape.Builder builderForValue) {
            copyOnWrite();
            instance.setShape((com.pritezo.wearkit.prototb.internal.pb._Shape) builderForValue.build());
            return this;
        }

        public Builder setVideo(_Shape.Builder builderForValue) {
            copyOnWrite();
            instance.setVideo((com.pritezo.wearkit.prototb.internal.pb._Shape) builderForValue.build());
            return this;
        }


        @Override
        public String getProject() {
            return instance.getProject();
        }

        @Override
        public ByteString
        getProjectBytes() {
            return instance.getProjectBytes();
        }

        public Builder setProject(
                String value) {
            copyOnWrite();
            instance.setProject(value);
            return this;
        }

        public Builder clearProject() {
            copyOnWrite();
            instance.clearProject();
            return this;
        }

        public Builder setProjectBytes(
                ByteString value) {
            copyOnWrite();
            instance.setProjectBytes(value);
            return this;
        }

        @Override
        public String getVersion() {
            return instance.getVersion();
        }

        @Override
        public ByteString
        getVersionBytes() {
            return instance.getVersionBytes();
        }

        public Builder setVersion(
                String value) {
            copyOnWrite();
            instance.setVersion(value);
            return this;
        }

        public Builder clearVersion() {
            copyOnWrite();
            instance.clearVersion();
            return this;
        }

        public Builder setVersionBytes(
                ByteString value) {
            copyOnWrite();
            instance.setVersionBytes(value);
            return this;
        }

        @Override
        public String getBrand() {
            return instance.getBrand();
        }

        @Override
        public ByteString
        getBrandBytes() {
            return instance.getBrandBytes();
        }

        public Builder setBrand(
                String value) {
            copyOnWrite();
            instance.setBrand(value);
            return this;
        }

        public Builder clearBrand() {
            copyOnWrite();
            instance.clearBrand();
            return this;
        }

        public Builder setBrandBytes(
                ByteString value) {
            copyOnWrite();
            instance.setBrandBytes(value);
            return this;
        }

        @Override
        public String getModel() {
            return instance.getModel();
        }

        @Override
        public ByteString
        getModelBytes() {
            return instance.getModelBytes();
        }

        public Builder setModel(
                String value) {
            copyOnWrite();
            instance.setModel(value);
            return this;
        }

        public Builder clearModel() {
            copyOnWrite();
            instance.clearModel();
            return this;
        }

        public Builder setModelBytes(
                ByteString value) {
            copyOnWrite();
            instance.setModelBytes(value);
            return this;
        }

        @Override
        public String getSerial() {
            return instance.getSerial();
        }

        @Override
        public ByteString
        getSerialBytes() {
            return instance.getSerialBytes();
        }

        public Builder setSerial(
                String value) {
            copyOnWrite();
            instance.setSerial(value);
            return this;
        }

        public Builder clearSerial() {
            copyOnWrite();
            instance.clearSerial();
            return this;
        }

        public Builder setSerialBytes(
                ByteString value) {
            copyOnWrite();
            instance.setSerialBytes(value);
            return this;
        }

        @Override
        public String getMainBoard() {
            return instance.getMainBoard();
        }

        @Override
        public ByteString
        getMainBoardBytes() {
            return instance.getMainBoardBytes();
        }

        public Builder setMainBoard(
                String value) {
            copyOnWrite();
            instance.setMainBoard(value);
            return this;
        }

        public Builder clearMainBoard() {
            copyOnWrite();
            instance.clearMainBoard();
            return this;
        }

        public Builder setMainBoardBytes(
                ByteString value) {
            copyOnWrite();
            instance.setMainBoardBytes(value);
            return this;
        }

        @Override
        public boolean hasShape() {
            return instance.hasShape();
        }

        @Override
        public _Shape getShape() {
            return instance.getShape();
        }

        public Builder setShape(_Shape value) {
            copyOnWrite();
            instance.setShape(value);
            return this;
        }

        public Builder mergeShape(_Shape value) {
            copyOnWrite();
            instance.mergeShape(value);
            return this;
        }

        public Builder clearShape() {
            copyOnWrite();
            instance.clearShape();
            return this;
        }

        @Override
        public ByteString getAbility() {
            return instance.getAbility();
        }

        public Builder setAbility(ByteString value) {
            copyOnWrite();
            instance.setAbility(value);
            return this;
        }

        public Builder clearAbility() {
            copyOnWrite();
            instance.clearAbility();
            return this;
        }

        @Override
        public ByteString getActivity() {
            return instance.getActivity();
        }

        public Builder setActivity(ByteString value) {
            copyOnWrite();
            instance.setActivity(value);
            return this;
        }

        public Builder clearActivity() {
            copyOnWrite();
            instance.clearActivity();
            return this;
        }

        @Override
        public int getSleepAlgorithm() {
            return instance.getSleepAlgorithm();
        }

        public Builder setSleepAlgorithm(int value) {
            copyOnWrite();
            instance.setSleepAlgorithm(value);
            return this;
        }

        public Builder clearSleepAlgorithm() {
            copyOnWrite();
            instance.clearSleepAlgorithm();
            return this;
        }

        @Override
        public boolean hasPreview() {
            return instance.hasPreview();
        }

        @Override
        public _Shape getPreview() {
            return instance.getPreview();
        }

        public Builder setPreview(_Shape value) {
            copyOnWrite();
            instance.setPreview(value);
            return this;
        }

        public Builder mergePreview(_Shape value) {
            copyOnWrite();
            instance.mergePreview(value);
            return this;
        }

        public Builder clearPreview() {
            copyOnWrite();
            instance.clearPreview();
            return this;
        }

        @Override
        public boolean hasLimits() {
            return instance.hasLimits();
        }

        @Override
        public Limits getLimits() {
            return instance.getLimits();
        }

        public Builder setLimits(Limits value) {
            copyOnWrite();
            instance.setLimits(value);
            return this;
        }

        public Builder mergeLimits(Limits value) {
            copyOnWrite();
            instance.mergeLimits(value);
            return this;
        }

        public Builder clearLimits() {
            copyOnWrite();
            instance.clearLimits();
            return this;
        }

        @Override
        public ByteString getNotifications() {
            return instance.getNotifications();
        }

        public Builder setNotifications(ByteString value) {
            copyOnWrite();
            instance.setNotifications(value);
            return this;
        }

        public Builder clearNotifications() {
            copyOnWrite();
            instance.clearNotifications();
            return this;
        }

        @Override
        public int getCompanyId() {
            return instance.getCompanyId();
        }

        public Builder setCompanyId(int value) {
            copyOnWrite();
            instance.setCompanyId(value);
            return this;
        }

        public Builder clearCompanyId() {
            copyOnWrite();
            instance.clearCompanyId();
            return this;
        }

        @Override
        public int getProductType() {
            return instance.getProductType();
        }

        public Builder setProductType(int value) {
            copyOnWrite();
            instance.setProductType(value);
            return this;
        }

        public Builder clearProductType() {
            copyOnWrite();
            instance.clearProductType();
            return this;
        }

        @Override
        public boolean hasVideo() {
            return instance.hasVideo();
        }

        @Override
        public _Shape getVideo() {
            return instance.getVideo();
        }

        public Builder setVideo(_Shape value) {
            copyOnWrite();
            instance.setVideo(value);
            return this;
        }

        public Builder mergeVideo(_Shape value) {
            copyOnWrite();
            instance.mergeVideo(value);
            return this;
        }

        public Builder clearVideo() {
            copyOnWrite();
            instance.clearVideo();
            return this;
        }

        @Override
        public int getPlatform() {
            return instance.getPlatform();
        }

        public Builder setPlatform(int value) {
            copyOnWrite();
            instance.setPlatform(value);
            return this;
        }

        public Builder clearPlatform() {
            copyOnWrite();
            instance.clearPlatform();
            return this;
        }

        @Override
        public int getDialFeatures() {
            return instance.getDialFeatures();
        }

        public Builder setDialFeatures(int value) {
            copyOnWrite();
            instance.setDialFeatures(value);
            return this;
        }

        public Builder clearDialFeatures() {
            copyOnWrite();
            instance.clearDialFeatures();
            return this;
        }

        @Override
        public int getDeviceSpeechScene() {
            return instance.getDeviceSpeechScene();
        }

        public Builder setDeviceSpeechScene(int value) {
            copyOnWrite();
            instance.setDeviceSpeechScene(value);
            return this;
        }

        public Builder clearDeviceSpeechScene() {
            copyOnWrite();
            instance.clearDeviceSpeechScene();
            return this;
        }

        @Override
        public int getAppSpeechScene() {
            return instance.getAppSpeechScene();
        }

        public Builder setAppSpeechScene(int value) {
            copyOnWrite();
            instance.setAppSpeechScene(value);
            return this;
        }

        public Builder clearAppSpeechScene() {
            copyOnWrite();
            instance.clearAppSpeechScene();
            return this;
        }

        @Override
        public int getAiSDKs() {
            return instance.getAiSDKs();
        }

        public Builder setAiSDKs(int value) {
            copyOnWrite();
            instance.setAiSDKs(value);
            return this;
        }

        public Builder clearAiSDKs() {
            copyOnWrite();
            instance.clearAiSDKs();
            return this;
        }

        @Override
        public int getAiTextBytes() {
            return instance.getAiTextBytes();
        }

        public Builder setAiTextBytes(int value) {
            copyOnWrite();
            instance.setAiTextBytes(value);
            return this;
        }

        public Builder clearAiTextBytes() {
            copyOnWrite();
            instance.clearAiTextBytes();
            return this;
        }
    }

    @Override
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new _DeviceInfo();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "bitField0_",
                        "project_",
                        "version_",
                        "brand_",
                        "model_",
                        "serial_",
                        "mainBoard_",
                        "shape_",
                        "ability_",
                        "activity_",
                        "sleepAlgorithm_",
                        "preview_",
                        "limits_",
                        "notifications_",
                        "companyId_",
                        "productType_",
                        "video_",
                        "platform_",
                        "dialFeatures_",
                        "deviceSpeechScene_",
                        "appSpeechScene_",
                        "aiSDKs_",
                        "aiTextBytes_",
                };
                // Field layout read by the protobuf runtime
                String info =
                        "\u0000\u0016\u0000\u0001\u0001\u0016\u0016\u0000\u0000\u0000\u0001\u0208" +
                                "\u0002\u0208\u0003\u0208\u0004\u0208\u0005\u0208\u0006\u0208\u0007" +
                                "\u1009\u0000\b\n\t\n\n\u0004\u000b\u1009\u0001\f\u1009\u0002\r\n" +
                                "\u000e\u0004\u000f\u0004\u0010\u1009\u0003\u0011\u0004\u0012\u0004" +
                                "\u0013\u0004\u0014\u0004\u0015\u0004\u0016\u0004";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<_DeviceInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (_DeviceInfo.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<_DeviceInfo>(DEFAULT_INSTANCE);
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

    private static final _DeviceInfo DEFAULT_INSTANCE;

    static {
        _DeviceInfo defaultInstance = new _DeviceInfo();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(_DeviceInfo.class, defaultInstance);
    }

    public static _DeviceInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<_DeviceInfo> PARSER;

    public static Parser<_DeviceInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

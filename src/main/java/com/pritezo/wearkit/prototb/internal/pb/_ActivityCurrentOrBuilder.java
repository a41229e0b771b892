package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Implemented by both the message and its Builder, so fields can be read before build().
 */
public interface _ActivityCurrentOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * 总步数 / Total steps
     */
    int getSteps();

    /**
     * 总卡路里 / Total calories
     */
    int getCalories();

    /**
     * 总距离 / Total distance
     */
    int getDistance();

    /**
     * 总时长 / Total duration
     */
    int getDuration();

    /**
     * 运动累计时间 / Total exercise time
     */
    int getSportDuration();

    int getNumber();
}

/*
 * Read accessors for a habit message: fifteen int fields plus one string label.
 */
package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public interface _HsdHabitOrBuilder extends MessageLiteOrBuilder {
    int getAchieveGoalRepeat();

    int getAssociatedFunction();

    int getDuration();

    int getId();

    String getLabel();

    /**
     * Same label as getLabel, returned as a ByteString.
     */
    ByteString getLabelBytes();

    int getLatestAchieveGoalDay();

    int getLatestAchieveGoalMonth();

    int getMaxReachGoalDays();

    int getReachGoalDays();

    int getRemindAdvance();

    int getRemindDuration();

    int getRepeat();

    int getState();

    int getTaskDays();

    int getTime();

    int getType();
}

/*
 * _HsdParentalControlPeriod and its Builder both implement these three int getters.
 */
package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.MessageLiteOrBuilder;

public interface _HsdParentalControlPeriodOrBuilder extends MessageLiteOrBuilder {
    int getEnd();

    int getRepeat();

    int getStart();
}

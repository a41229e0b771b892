/*
 * Read-only field accessors that the alarm message and its builder both implement, so either can
 * be read the same way.
 */
package com.pritezo.wearkit.prototb.internal.pb;

public  interface _AlarmItemOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

    int getId();

    boolean getIsEnabled();

    int getHour();

    int getMinute();

    int getRepeat();

    String getLabel();
    /**
     * The label encoded as UTF-8 bytes.
     */
    com.google.protobuf.ByteString
    getLabelBytes();

    int getType();
}

/*
 * Read-only getters shared by the _UserInfo message and its Builder, whose getters read the
 * builder's current instance.
 */
package com.pritezo.wearkit.prototb.internal.pb;

import androidx.annotation.NonNull;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public interface _UserInfoOrBuilder extends MessageLiteOrBuilder {

    int getAge();

    @NonNull
    String getBirthday();

    /**
     * _UserInfo builds a new UTF-8 ByteString from the birthday string on each call.
     */
    @NonNull
    ByteString getBirthdayBytes();

    int getGender();

    int getHeight();

    int getUpdateTime();

    float getWeight();
}

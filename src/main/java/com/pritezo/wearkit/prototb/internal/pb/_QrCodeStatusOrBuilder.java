/*
 * Read access to a status entry's type, hash and name, with the name also offered as bytes.
 */
package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public interface _QrCodeStatusOrBuilder extends
        MessageLiteOrBuilder {

    int getType();
    int getHash();
    String getName();
    ByteString getNameBytes();
}

/*
 * Read-only access to a repeated list of string labels, implemented by both _HsdIce and its
 * Builder.
 */
package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

public interface _HsdIceOrBuilder extends MessageLiteOrBuilder {
    String getLabels(int i);

    /**
     * In _HsdIce this re-encodes the label at that index as UTF-8 bytes on each call.
     */
    ByteString getLabelsBytes(int i);

    int getLabelsCount();

    List<String> getLabelsList();
}

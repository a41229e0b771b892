/*
 * Read access to the repeated _QrCodeStatus list, shared by the message and its builder.
 */
package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

public interface _QrCodeStatusListOrBuilder extends
        MessageLiteOrBuilder {

    List<_QrCodeStatus> getItemsList();
    /**
     * Index runs from zero to getItemsCount() minus one.
     */
    _QrCodeStatus getItems(int index);
    int getItemsCount();
}

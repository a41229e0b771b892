package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read accessors shared by _IntList and its Builder; the Builder returns an unmodifiable list.
 */
public interface _IntListOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>repeated int32 items = 1;</code>
     */
    java.util.List<Integer> getItemsList();

    /**
     * <code>repeated int32 items = 1;</code>
     */
    int getItemsCount();

    /**
     * <code>repeated int32 items = 1;</code>
     */
    int getItems(int index);
}

package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

/**
 * Shared by the message and its Builder; the Builder's list view is unmodifiable, so change items
 * through Builder methods.
 */
public interface _HsdGameRankingTrendListOrBuilder extends
        MessageLiteOrBuilder {
    /**
     * <code>repeated _HsdGameRankingTrend items = 1;</code>
     */
    List<_HsdGameRankingTrend> getItemsList();

    /**
     * <code>repeated _HsdGameRankingTrend items = 1;</code>
     */
    _HsdGameRankingTrend getItems(int index);

    /**
     * <code>repeated _HsdGameRankingTrend items = 1;</code>
     */
    int getItemsCount();

}

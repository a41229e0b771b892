/*
 * Read-only getters for three int fields, the view through which the list's _HsdGameRankingTrend
 * items are exposed.
 */
package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.MessageLiteOrBuilder;

public interface _HsdGameRankingTrendOrBuilder extends
        MessageLiteOrBuilder {

    int getTrend();

    int getGameType();

    int getRanking();
}

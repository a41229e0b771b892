/*
 * Forwards each device record state integer to the channel's Flutter sink, dropping it when that
 * sink is null.
 */
package com.pritezo.aibuds

import io.reactivex.rxjava3.functions.Consumer

internal class DeviceAiRecordStateConsumer(
    private val channel: StarBurstChannel,
) : Consumer<Int> {
    override fun accept(integer: Int) {
        channel.deviceAiRecordState?.success(integer)
    }
}

/*
 * Runs when the recording stream is subscribed: it may signal the start gate, then reports record
 * state 1 to exactly one target.
 */
package com.pritezo.aibuds

import com.pritezo.aibuds.ai.AiRecordStartGate
import com.pritezo.aibuds.earphone.AiAudioSourceWearKit
import com.pritezo.aikit.audio.AiAudioSource
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

internal class AiRecordStartConsumer(
    private val audioSource: AiAudioSource,
    private val startGate: AiRecordStartGate?,
    private val useDeviceChannel: Boolean,
    private val channel: StarBurstChannel,
) : Consumer<Disposable> {
    /**
     * 非 WearKit 音源在订阅时即通知 [startGate] 流已启动。
     */
    override fun accept(it: Disposable) {
        if (audioSource !is AiAudioSourceWearKit) {
            startGate?.onStreamStarted()
        }
        // The DeviceManager path and the channel's Flutter sink are exclusive; a null channel sink
        // silently skips the report.
        if (useDeviceChannel) {
            DeviceManager.dispatchDeviceAiRecordState(1)
        } else {
            channel.aiRecordState?.success(1)
        }
    }
}

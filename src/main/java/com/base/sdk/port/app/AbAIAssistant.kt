/*
 * Declares an abstract AI assistant port made of RxJava streams and one-shot commands. Boolean
 * observables report assistant and long-chat activity. Separate streams carry video frames and
 * audio bytes, with long-chat variants and an audio variant for devices without storage. Commands
 * such as stopping recording, photo capture, wake-word switching, TTS status and intent sending
 * each return a Single<Boolean>.
 */
package com.base.sdk.port.app

import com.base.sdk.entity.apps.WmVideoFrameInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

abstract class AbAIAssistant {
    abstract val observeAssistantState: Observable<Boolean>
    abstract val observeLongChatAssistantState: Observable<Boolean>

    abstract fun triggerLongChatAssistantState(state: Boolean)

    abstract fun stopRecording(): Single<Boolean>
    abstract val observeVideoFrame: Observable<WmVideoFrameInfo>
    abstract val observeLongChatVideoFrame: Observable<WmVideoFrameInfo>
    abstract val observeLongChatExitState: Observable<Unit>
    abstract val observeAudioData: Observable<ByteArray>
    abstract val observeAudioDataOfNoStorageDevice: Observable<ByteArray>

    abstract fun takePhotoAndSend(): Single<Boolean>
    abstract fun switchWakeupWord(on: Boolean): Single<Boolean>
    abstract fun readWakeupWordStatus(): Single<Boolean>
    abstract fun notifyTtsPlayingStatus(status: Int): Single<Boolean>
    abstract fun sendAiIntent2Device(intent: Byte): Single<Boolean>

    abstract val observeLongChatAudioData: Observable<ByteArray>
}

package com.pritezo.aikit

import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.audio.AiPhotoSource
import com.pritezo.aikit.model.AiChatLocation
import com.pritezo.aikit.model.AiChatResult
import com.pritezo.aikit.model.AiInputEvent
import com.pritezo.aikit.model.AiOutputEvent
import com.pritezo.aikit.player.AiChatTtsPlayer
import com.pritezo.aikit.player.TtsAudioPlayer

import android.util.Base64
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

interface AiChatAbility {
    fun chat(
        audioSource: AiAudioSource,
        photoSource: AiPhotoSource? = null,
        locale: String,
        vadEnabled: Boolean,
        multiModeEnabled: Boolean,
        isSupportEcho: Boolean = true,
        location: AiChatLocation? = null,
        ttsPlayer: AiChatTtsPlayer? = null,
        voiceId: String? = null,
    ): Observable<AiChatResult>

    /**
     * The same chat told as events: [AiInputEvent]s for what the user said and [AiOutputEvent]s
     * for the answer, its speech included (each chunk is played on the phone and reported as
     * [AiOutputEvent.Tts]; an empty one follows when the answer has been played). With
     * muteTtsOnStart, the user's speech cuts the playing answer short (the kit's VAD is on).
     */
    fun chat(
        audioSource: AiAudioSource,
        audioImageSource: AiPhotoSource? = null,
        language: String,
        muteTtsOnStart: Boolean,
        multiMode: Boolean,
        isSupportEcho: Boolean = true,
        location: AiChatLocation? = null,
        voiceId: String? = null,
    ): Observable<Any> = Observable.create { source ->
        val emitter = source.serialize()
        val player = EventTtsPlayer(TtsAudioPlayer.getTtsChatPlayer(audioSource.context), emitter)
        val chat = chat(audioSource, audioImageSource, language, muteTtsOnStart, multiMode, isSupportEcho, location, player, voiceId)
            .subscribe({ result ->
                when (result) {
                    is AiChatResult.OnText -> emitter.onNext(
                        if (result.isAsr) AiInputEvent.Record(result.text.orEmpty())
                        else AiOutputEvent.Agent(result.text.orEmpty(), result.isComplete)
                    )
                    is AiChatResult.OnIntent -> emitter.onNext(AiOutputEvent.Command(result.intent))
                    is AiChatResult.OnPhoto -> emitter.onNext(AiOutputEvent.Stop(result.requestId, !result.filePath.isNullOrEmpty()))
                    is AiChatResult.OnChat -> emitter.onNext(AiOutputEvent.Connected)
                    is AiChatResult.OnTtsPlayComplete -> player.onPlayed()
                }
            }, emitter::tryOnError, emitter::onComplete)
        emitter.setDisposable(chat)
    }

    /**
     * Defaults to false, so kits without text input report every text as not sent.
     */
    fun sendText(text: String): Boolean = false

    /**
     * Defaults do nothing, so kits without location support ignore location updates.
     */
    fun updateLocation(location: AiChatLocation?) = Unit

    fun updateLocationSendPing() = Unit
}

/**
 * Plays the answer's speech on the given player and reports it as events: [AiOutputEvent.Start]
 * when an answer starts, each chunk as [AiOutputEvent.Tts] numbered from 0, and an empty final
 * chunk once the kit says the answer has been played.
 */
private class EventTtsPlayer(
    private val player: AiChatTtsPlayer,
    private val emitter: ObservableEmitter<Any>,
) : AiChatTtsPlayer by player {

    @Volatile
    private var seq = 0

    override fun start() {
        if (!player.isStarted) {
            seq = 0
            emitter.onNext(AiOutputEvent.Start)
        }
        player.start()
    }

    override fun sendData(data: ByteArray) {
        player.sendData(data)
        if (data.isNotEmpty()) emitter.onNext(AiOutputEvent.Tts(Base64.encodeToString(data, Base64.NO_WRAP), seq++, false))
    }

    override fun flush(): Boolean = player.flush()

    fun onPlayed() {
        emitter.onNext(AiOutputEvent.Tts("", seq, true))
    }
}

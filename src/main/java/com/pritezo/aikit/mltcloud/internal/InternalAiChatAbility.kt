/*
 * Serves chat requests as Observables: each subscription builds an MltChatSession from the audio
 * source, locale, echo flag and optional TTS player, using the shared MltAsrEngine and a
 * serialized emitter, then registers its cancel and starts it.
 */
package com.pritezo.aikit.mltcloud.internal

import android.content.Context
import com.pritezo.aikit.AiChatAbility
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.audio.AiPhotoSource
import com.pritezo.aikit.mltcloud.MltCloudKit
import com.pritezo.aikit.model.AiChatLocation
import com.pritezo.aikit.model.AiChatResult
import com.pritezo.aikit.player.AiChatTtsPlayer
import io.reactivex.rxjava3.core.Observable

internal class InternalAiChatAbility(
    private val context: Context,
    private val kit: MltCloudKit,
) : AiChatAbility {

    override fun chat(
        audioSource: AiAudioSource,
        photoSource: AiPhotoSource?,
        locale: String,
        vadEnabled: Boolean,
        multiModeEnabled: Boolean,
        isSupportEcho: Boolean,
        location: AiChatLocation?,
        ttsPlayer: AiChatTtsPlayer?,
        voiceId: String?,
    ): Observable<AiChatResult> {
        // Nothing runs until subscription, and each subscriber gets its own session.
        return Observable.create { emitter ->
            val session = MltChatSession(
                context = context,
                kit = kit,
                audioSource = audioSource,
                locale = locale,
                isSupportEcho = isSupportEcho,
                emitter = emitter.serialize(),
                engine = MltAsrEngine.shared,
                ttsPlayer = ttsPlayer,
            )
            // Registered before start, so disposal at any point reaches session.cancel.
            emitter.setCancellable { session.cancel() }
            session.start()
        }
    }

}

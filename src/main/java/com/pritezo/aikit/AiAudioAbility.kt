/*
 * Speech recognition contract: an audio source and parameters go in, and a stream of AiAsrResult
 * values comes out.
 */
package com.pritezo.aikit

import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.model.AiAsrParams
import com.pritezo.aikit.model.AiAsrResult

import io.reactivex.rxjava3.core.Observable

interface AiAudioAbility {
    fun asr(audioSource: AiAudioSource, params: AiAsrParams): Observable<AiAsrResult>
}

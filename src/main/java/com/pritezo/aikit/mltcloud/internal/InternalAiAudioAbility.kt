/*
 * Serves ASR requests as Observables: each subscription builds a new MltStreamAsrSession, over the
 * shared MltAsrEngine by default, registers its cancel with the emitter and starts it. File
 * sources take the same streaming path with autoStop turned off, which also makes
 * shouldAwaitOverseasFinal false for them.
 */
package com.pritezo.aikit.mltcloud.internal

import android.content.Context
import com.pritezo.aikit.AiAudioAbility
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.audio.AiAudioSourceFile
import com.pritezo.aikit.mltcloud.MltCloudKit
import com.pritezo.aikit.model.AiAsrParams
import com.pritezo.aikit.model.AiAsrResult
import io.reactivex.rxjava3.core.Observable

internal class InternalAiAudioAbility(
    private val context: Context,
    private val kit: MltCloudKit,
    private val engine: MltAsrEngine = MltAsrEngine.shared
) : AiAudioAbility {

    override fun asr(
        source: AiAudioSource,
        params: AiAsrParams
    ): Observable<AiAsrResult> {
        // Only AiAudioSourceFile is routed differently; every other source streams with the
        // caller's params unchanged.
        return when (source) {
            is AiAudioSourceFile -> fileAsr(source, params)
            else -> streamAsr(source, params)
        }
    }

    private fun fileAsr(source: AiAudioSourceFile, params: AiAsrParams): Observable<AiAsrResult> {
        // 文件源走流式识别，并关闭 autoStop。
        return streamAsr(source, params.copy(autoStop = false))
    }

    private fun streamAsr(source: AiAudioSource, params: AiAsrParams): Observable<AiAsrResult> {
        // [serialize] 保证从多个线程发射时的线程安全。
        return Observable.create { emitter ->
            MltStreamAsrSession(
                context = context,
                kit = kit,
                source = source,
                params = params,
                emitter = emitter.serialize(),
                engine = engine
            ).run {
                // Cancellation is registered before start, so a dispose during or after start
                // still reaches cancel.
                emitter.setCancellable { cancel() }
                start()
            }
        }
    }

}

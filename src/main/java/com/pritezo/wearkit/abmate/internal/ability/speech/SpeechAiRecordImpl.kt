/*
 * Implements the speech AI Record ability so that text input, pause and resume all fail with
 * WKUnsupportedException. The pause state and the recording duration are read live from the owning
 * session on each access.
 */
package com.pritezo.wearkit.abmate.internal.ability.speech

import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import io.reactivex.rxjava3.core.Completable

internal class SpeechAiRecordImpl(private val sessionImpl: SpeechAiSessionImpl) : WKSpeechAiAbility.Record {

    override fun sendTextSource(text: String, isComplete: Boolean): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun pause(): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun resume(): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override val isPaused: Boolean
        get() = sessionImpl.isRecordPaused

    override val durationMs: Long
        get() = sessionImpl.recordDurationMs

    /**
     * The capability flags are fixed at false and lang at null, which matches the three operations
     * above rejecting every call.
     */
    override val lang: Byte? = null
    override val isSupportPause = false
    override val isSupportText = false

}

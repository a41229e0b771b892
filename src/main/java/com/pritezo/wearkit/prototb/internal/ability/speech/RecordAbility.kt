/*
 * Record ability that takes the active session's duration and pause state from SpeechAbilityImpl
 * and declares no text or pause support. Its text, pause and resume calls return a Completable
 * that fails with WKUnsupportedException, and lang is always null.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import io.reactivex.rxjava3.core.Completable

internal class RecordAbility(private val session: SpeechAbilityImpl) : WKSpeechAiAbility.Record {

    override val isSupportText: Boolean = false

    override val isSupportPause: Boolean = false

    /**
     * Read from the session on each access, not stored.
     */
    override val durationMs: Long
        get() = session.getActiveSessionDurationMs()

    override val isPaused: Boolean
        get() = session.isActiveSessionPaused()

    override val lang: Byte? = null

    override fun sendTextSource(text: String, isDone: Boolean): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun pause(): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun resume(): Completable {
        return Completable.error(WKUnsupportedException())
    }
}

/*
 * Adapts an SDK speech session to the WK interface by holding it and converting on each access,
 * with no cached state. Every getter re-reads the raw session and maps the result through
 * SpeechTypeMapper. release converts the reason inward, and audio passes bytes through while
 * replacing SDK session exceptions with WK ones. Equality, hash and text all come from the raw
 * session.
 */
package com.pritezo.wearkit.fitcloud.ability.speech

import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/**
 * Wrapper around a raw [FcSpeechSession].
 *
 * All property getters delegate to the raw session and map results to their
 * WK equivalents. [audio] delegates to the raw session and maps any
 * [FcSpeechSession.Exception] to [WKSpeechSession.Exception] in the onError path.
 */
internal class WrappedSpeechSession(
    val raw: FcSpeechSession
) : WKSpeechSession {

    /**
     * A null format stays null; mapping happens only when one is present.
     */
    override val format: WKSpeechSession.Format?
        get() = raw.format?.let { SpeechTypeMapper.mapToWkSpeechSessionFormat(it) }

    override val origin: WKSpeechSession.Origin
        get() = SpeechTypeMapper.mapToWkSpeechSessionOrigin(raw.origin)

    override val isActive: Boolean get() = raw.isActive

    override val scene: WKSpeechSession.Scene
        get() = SpeechTypeMapper.mapToWkSpeechSessionScene(raw.scene)

    override val source: WKSpeechSession.Source
        get() = SpeechTypeMapper.mapToWkSpeechSessionSource(raw.source)

    override fun release(reason: WKSpeechSession.Reason) = raw.release(
        SpeechTypeMapper.mapToFcSpeechSessionReason(reason)
    )

    /**
     * Only the terminal error is replaced; emitted byte arrays pass through unchanged.
     */
    override fun audio(): Observable<ByteArray> = raw.audio()
        .onErrorResumeNext(ErrorMapper)

    /**
     * Any other throwable is re-emitted as is. The object holds no state, so every session shares
     * it.
     */
    private object ErrorMapper : Function<Throwable, ObservableSource<out ByteArray>> {
        override fun apply(t: Throwable): ObservableSource<out ByteArray> = when (t) {
            is FcSpeechSession.Exception -> Observable.error<ByteArray>(SpeechTypeMapper.mapToWkSpeechSessionException(t))
            else -> Observable.error<ByteArray>(t)
        }
    }

    /**
     * Two wrappers around the same raw session compare equal, and hashCode matches this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WrappedSpeechSession) return false
        return raw == other.raw
    }

    override fun hashCode(): Int = raw.hashCode()

    override fun toString(): String = raw.toString()
}

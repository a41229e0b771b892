package com.pritezo.wearkit.base.utils.speech

import io.reactivex.rxjava3.core.Observable

/**
 * A source of speech audio for a speech session: [read] gives the audio as it comes; while paused
 * nothing is given and the duration does not grow.
 */
interface SpeechReader {
    fun read(): Observable<ByteArray>

    fun pause()

    fun resume()

    /** How much audio was given, in milliseconds. */
    fun durationMs(): Long
}

/*
 * Text contract: summary, translation and TTS must be implemented as streams, while answer and
 * image generation have default implementations that fail.
 */
package com.pritezo.aikit

import com.pritezo.aikit.model.AiTextResult
import com.pritezo.aikit.model.AiTtsResult

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

import org.json.JSONException

interface AiTextAbility {

    /**
     * Java callers see JSONException as a checked exception, so building the request may throw
     * before any Observable is returned.
     */
    @Throws(JSONException::class)
    fun summary(text: String, locale: String): Observable<AiTextResult>

    fun answer(question: String, locale: String): Observable<AiTextResult> {
        // The error reaches subscribers as UnsupportedOperationException and is not thrown from
        // this call.
        return Observable.error(UnsupportedOperationException("answer is not supported by this kit"))
    }

    fun translate(
        text: String,
        originalLocale: String,
        translateLocale: String
    ): Observable<AiTextResult>

    fun tts(
        text: String,
        locale: String,
        voiceType: String?
    ): Observable<AiTtsResult>

    fun generateImage(prompt: String, width: Int, height: Int, vendorStyle: String? = null): Single<String> {
        return Single.error(UnsupportedOperationException("generateImage is not supported by this kit"))
    }
}

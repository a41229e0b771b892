/*
 * Translation ability. Source text goes out as a question and target text as an answer through
 * SpeechAbilityBase, so finishing the source moves the shared phase to TARGET and finishing the
 * target returns it to SOURCE. The language pair lives in the companion and is shared by every
 * instance. sendTtsReady completes without sending anything, and chat translate is unsupported.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.speech.WKChatTranslateMode
import com.pritezo.wearkit.apis.model.speech.WKTranslateLang
import com.pritezo.wearkit.prototb.internal.PbConnector
import io.reactivex.rxjava3.core.Completable

internal class TranslateAbility(
    connector: PbConnector,
) : SpeechAbilityBase(connector), WKSpeechAiAbility.Translate {

    override val lang: WKTranslateLang?
        get() = _lang

    override fun sendTextSource(text: String, isDone: Boolean): Completable {
        return sendTextQuestion(text, isDone)
    }

    override fun sendTextTarget(text: String, isDone: Boolean): Completable {
        return sendTextAnswer(text, isDone)
    }

    override fun sendTtsReady(): Completable {
        return Completable.complete()
    }

    override fun startChatTranslate(mode: WKChatTranslateMode): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun stopChatTranslate(): Completable {
        return Completable.error(WKUnsupportedException())
    }

    companion object {
        fun setLangCodes(src: Int, dst: Int) {
            // Each code is narrowed with toByte, keeping only the low 8 bits, so 300 becomes 44.
            _lang = WKTranslateLang(src.toByte(), dst.toByte())
        }

        fun clearLang() {
            _lang = null
        }

        @Volatile
        private var _lang: WKTranslateLang? = null
    }
}

package com.pritezo.aikit.eyeear.internal

import com.pritezo.aikit.model.AiAsrResult

/**
 * Turns the translation stream of one simultaneous-interpretation task into ASR results. A draft
 * (TranslatingSpeech, reported through onNative) gives the sentence's text so far and its
 * translation so far, asked of the requester when the service sent none; a final sentence
 * (TranslatedSpeech, reported through onTranslationResult) gives both texts complete. A draft translation
 * that comes back after its sentence is final, after a newer draft of the sentence or after
 * dispose is dropped. Failures of a callback go to onError; the stream goes on.
 */
internal class EyeEarStreamingTranslationSession(
    private val targetLanguage: String,
    private val requester: EyeEarDraftTranslator,
    private val tryEmit: (AiAsrResult) -> Unit,
    private val onError: (Throwable) -> Unit,
) {
    private val lock = Any()
    private var disposed = false
    private var draftCount = 0

    /** The newest draft of each sentence that is not final yet. */
    private val drafts = HashMap<Int, Int>()
    private val finals = HashSet<Int>()

    fun onNative(raw: String?, index: Int) {
        when (val parsed = EyeEarStreamingTranslationParser.parseNativeDraft(raw, index, targetLanguage)) {
            is NativeDraftParseResult.Draft -> onDraft(parsed.value)
            is NativeDraftParseResult.Failure -> onError(parsed.error)
            NativeDraftParseResult.Ignored -> Unit
        }
    }

    private fun onDraft(draft: NativeTranslationDraft) {
        val draftId = synchronized(lock) {
            if (disposed || draft.index in finals) return
            (++draftCount).also {
                drafts[draft.index] = it
                tryEmit(AiAsrResult.OriginalText(draft.index, draft.originalText, false))
                draft.translatedText?.let { text -> tryEmit(AiAsrResult.TranslateText(draft.index, text, false)) }
            }
        }
        if (draft.translatedText != null) return
        try {
            requester.translate(draft.originalText) { translation ->
                synchronized(lock) {
                    if (translation != null && !disposed && drafts[draft.index] == draftId) {
                        tryEmit(AiAsrResult.TranslateText(draft.index, translation, false))
                    }
                }
            }
        } catch (t: Throwable) {
            onError(t)
        }
    }

    fun onTranslationResult(reason: String, translations: Map<String, String>, index: Int, originalText: String) {
        if (reason != EyeEarStreamingTranslationParser.REASON_TRANSLATED) return
        val translation = translations[targetLanguage]?.takeIf { it.isNotBlank() }
            ?: translations.values.firstOrNull { it.isNotBlank() }
            ?: ""
        synchronized(lock) {
            if (disposed || !finals.add(index)) return
            drafts.remove(index)
            tryEmit(AiAsrResult.OriginalText(index, originalText, true))
            tryEmit(AiAsrResult.TranslateText(index, translation, true))
        }
    }

    fun dispose() {
        synchronized(lock) {
            disposed = true
            drafts.clear()
        }
    }
}

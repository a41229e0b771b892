/*
 * Turns a speech session's app and device scene flags into an AiAbilitySupport value and logs it.
 * applyProjectFallback takes an already resolved value and can replace an all-default result with
 * a fixed entry for a listed project.
 */
package com.pritezo.aibuds.ai

import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession

/**
 * Maps SDK scene support to [AiAbilitySupport].
 */
object AiSceneGating {

    /** Per-project scene support used when the session reports no scenes at all. */
    private val projectFallbackScenes: Map<String, AiAbilitySupport> = mapOf(
        "000000008AA9" to AiAbilitySupport(chat = true),
    )

    fun applyProjectFallback(
        resolved: AiAbilitySupport,
        speechAiSupported: Boolean,
        project: String?,
    ): AiAbilitySupport {
        // The fallback applies only when the result equals the default AiAbilitySupport() and
        // speech AI is supported; any other result is returned unchanged.
        if (resolved != AiAbilitySupport() || !speechAiSupported) return resolved
        // A null or unlisted project leaves the result unchanged.
        return projectFallbackScenes[project] ?: resolved
    }

    fun resolve(session: WKSpeechAiAbility.Session?): AiAbilitySupport {
        // A null session yields default support, which applyProjectFallback treats as empty.
        if (session == null) return AiAbilitySupport()

        val appChat = session.isSupportAppScene(WKSpeechSession.Scene.CHAT)
        val appAsk = session.isSupportAppScene(WKSpeechSession.Scene.ASK)
        val appRecord = session.isSupportAppScene(WKSpeechSession.Scene.RECORD)
        val appCallRecord = session.isSupportAppScene(WKSpeechSession.Scene.CALL_RECORD)
        val appTranslate = session.isSupportAppScene(WKSpeechSession.Scene.TRANSLATE)

        // Chat is enabled by either the app CHAT or the app ASK scene. Record, callRecord and
        // translate come only from app scenes, while device scenes count only toward
        // recordHistory.
        val result = AiAbilitySupport(
            chat = appChat || appAsk,
            record = appRecord,
            callRecord = appCallRecord,
            translate = appTranslate,
            recordHistory = recordHistorySupported(
                anyRecord = appRecord || session.isSupportDeviceScene(WKSpeechSession.Scene.RECORD),
                anyCallRecord = appCallRecord || session.isSupportDeviceScene(WKSpeechSession.Scene.CALL_RECORD),
                appTranslate = appTranslate,
            ),
        )

        BajiAiLog.i(
            "scene_resolve",
            "appChat=$appChat appAsk=$appAsk chat=${result.chat} record=${result.record} " +
                "callRecord=${result.callRecord} translate=${result.translate} recordHistory=${result.recordHistory}",
        )
        return result
    }

    fun recordHistorySupported(
        anyRecord: Boolean,
        anyCallRecord: Boolean,
        appTranslate: Boolean,
    ): Boolean = anyRecord || anyCallRecord || appTranslate
}

/*
 * Small pure helpers for speech sessions.
 */
package com.pritezo.aibuds.ai

import com.pritezo.wearkit.apis.model.speech.WKSpeechSession

/**
 * A null throwable means a normal stop and maps to NONE; any throwable maps to UNKNOWN.
 */
fun mapSpeechSessionStopReason(throwable: Throwable?): WKSpeechSession.Reason =
    if (throwable == null) WKSpeechSession.Reason.NONE else WKSpeechSession.Reason.UNKNOWN

/**
 * This is true when translation is running or its playback is active.
 */
fun shouldRouteTranslatePlayerStateToTranslate(
    translateRunning: Boolean,
    translatePlaybackActive: Boolean,
): Boolean = translateRunning || translatePlaybackActive

/*
 * Pure decision helpers for the dial flow: which error rejects a new session, whether dial
 * generation may proceed, and whether image dimensions fit.
 */
package com.pritezo.aibuds.ai

import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError

object DialFlowPolicy {
    private const val MAX_IMAGE_EDGE = 2048
    fun sessionRejectError(serviceReady: Boolean, otherFlowBusy: Boolean): WKSpeechAiError? = when {
        // Readiness is checked first, so an unready service reports AUTH even while another flow
        // is busy.
        !serviceReady -> WKSpeechAiError.AUTH
        otherFlowBusy -> WKSpeechAiError.OTHERS
        else -> null
    }
    fun canGenerateDial(running: Boolean, previewSent: Boolean): Boolean = running && previewSent
    fun isValidImageSize(width: Int, height: Int): Boolean = width in 1..MAX_IMAGE_EDGE && height in 1..MAX_IMAGE_EDGE
}

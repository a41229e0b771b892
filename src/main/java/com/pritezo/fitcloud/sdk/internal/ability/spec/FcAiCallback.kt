package com.pritezo.fitcloud.sdk.internal.ability.spec

import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.FcAICommonErrorCode
import com.pritezo.fitcloud.sdk.v2.ota.FcACKTypeInfo

/**
 * What the AI features hand to the app when they do not answer the watch themselves
 * (auto-send off), and how a generated dial's transfer goes. Every method does nothing unless
 * overridden.
 */
interface FcAiCallback {
    /** The watch asks for the answer to its question to be sent. */
    fun sendAnswerToDevice() {}

    /** The text recognized from the watch's recording (chat). */
    fun asrResult(text: String) {}

    /** The text recognized from the watch's recording (picture generation). */
    fun asrAigcResult(result: String) {}

    /** The address (or path) of a generated picture. */
    fun aigcResult(result: String) {}

    /** The watch asks for a dial made of the generated picture. */
    fun generateDialByImageAndOta() {}

    /** A recognition or generation failed. */
    fun onError(errorCode: FcAICommonErrorCode, throwable: Throwable) {}

    /** The generated dial is about to be sent. */
    fun otaDialReady() {}

    /** How far the generated dial's transfer is, 0..100. */
    fun otaDialProgress(progress: Int) {}

    /** The generated dial could not be made or sent. */
    fun otaDialThrowable(throwable: Throwable, ackType: FcACKTypeInfo) {}
}

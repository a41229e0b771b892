/*
 * Helpers for the speech code: byte limits derived from device info, decoding of the SDK mask and
 * scene code, wire codes for error types, and the preview-size check used before preparing a dial
 * image.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiSDK
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.base.utils.FlagUtil
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import kotlin.math.min

object SpeechUtils {
    const val AI_TEXT_BYTES_UNSET = 0
    const val DEFAULT_AI_TEXT_BYTES = 799
    const val MAX_BYTE_VALUE = 255
    const val MAX_PREVIEW_SIZE = 1024

    /**
     * A device value of 0 or below falls back to 799, so 0 gives 799 while 512 stays 512.
     */
    val _DeviceInfo.aiTextBytesOrDefault: Int
        get() = if (aiTextBytes <= 0) DEFAULT_AI_TEXT_BYTES else aiTextBytes

    /**
     * Caps the limit used for error packets at 255: a device reporting 1000 yields 255, one
     * reporting 100 yields 100.
     */
    val _DeviceInfo.maxDialTextBytes: Int
        get() = min(aiTextBytesOrDefault, MAX_BYTE_VALUE)

    /**
     * Tests 1, 2 and 4 with FlagUtil.isFlagEnabled and adds the matching SDK for each, in that
     * order.
     */
    fun supportedSdks(mask: Int): List<WKSpeechAiSDK> {
        return buildList {
            if (FlagUtil.isFlagEnabled(mask, 1)) {
                add(WKSpeechAiSDK.STAR_BURST)
            }
            if (FlagUtil.isFlagEnabled(mask, 2)) {
                add(WKSpeechAiSDK.MLT_CLOUD)
            }
            if (FlagUtil.isFlagEnabled(mask, 4)) {
                add(WKSpeechAiSDK.EYE_EAR)
            }
        }
    }

    /**
     * Returns null when no Scene has the given value.
     */
    fun sceneOf(code: Int): WKSpeechSession.Scene? {
        return WKSpeechSession.Scene.entries.find { it.value == code }
    }

    fun WKSpeechAiError.errorCodeOf(): Int {
        return when (this) {
            WKSpeechAiError.AUTH -> 1
            WKSpeechAiError.NETWORK -> 2
            WKSpeechAiError.UN_SUPPORT -> 3
            WKSpeechAiError.UNRECOGNIZED -> 4
            WKSpeechAiError.OTHERS -> 255
        }
    }

    fun isPreviewSizeValid(width: Int, height: Int): Boolean {
        return width in 1..MAX_PREVIEW_SIZE && height in 1..MAX_PREVIEW_SIZE
    }
}

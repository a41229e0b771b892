/*
 * Holds the decision helpers for stream ASR sessions: which backend path to use, how long to wait
 * for a tail after input ends, whether PCM holds audible speech, and how failures are wrapped and
 * forwarded.
 */
@file:JvmName("InternalAiAudioAbilityKt")

package com.pritezo.aikit.mltcloud.internal

import com.pritezo.aikit.model.AiAsrParams
import kotlin.math.log10
import kotlin.math.sqrt

internal fun shouldAwaitOverseasFinal(isDomestic: Boolean, params: AiAsrParams): Boolean {
    return !isDomestic && params.autoStop
}

/**
 * 把 16-bit little-endian PCM 的 RMS 能量折算为满量程 dBFS，并与阈值比较。
 */
internal fun containsEffectivePcmSpeech(pcm: ByteArray, thresholdDbfs: Float): Boolean {
    val sampleCount = pcm.size / 2
    if (sampleCount == 0) return false
    var sumSquares = 0.0
    for (index in 0 until sampleCount) {
        val offset = index * 2
        // Low byte is masked to unsigned and the high byte keeps its sign, giving a signed 16-bit
        // sample; an odd trailing byte is ignored because sampleCount rounds down.
        val sample =
            ((pcm[offset].toInt() and 0xFF) or (pcm[offset + 1].toInt() shl 8)).toDouble()
        sumSquares += sample * sample
    }
    val rms = sqrt(sumSquares / sampleCount)
    // Silence returns before log10 of zero. Example: every sample 16384 gives rms 16384 and
    // 20*log10(0.5), about -6.02 dBFS.
    if (rms == 0.0) return false
    val dbfs = 20.0 * log10(rms / 32768.0)
    return dbfs >= thresholdDbfs
}

internal fun selectStreamTailTimeoutSeconds(
    isDomestic: Boolean,
    isTranslation: Boolean,
    hasEffectiveSpeech: Boolean,
    overseasFinalTimeoutSeconds: Long,
    overseasNoSpeechTimeoutSeconds: Long
): Long {
    return when {
        // Domestic always uses the fixed 3-second tail; overseas translation without detected
        // speech takes the no-speech timeout, every other overseas case the final timeout.
        isDomestic -> TAIL_TIMEOUT_SECONDS
        isTranslation && !hasEffectiveSpeech -> overseasNoSpeechTimeoutSeconds
        else -> overseasFinalTimeoutSeconds
    }
}

/**
 * 仅当为国内 kit 且语言为 `zh`/`en` 时使用国内流式 ASR。
 */
internal fun shouldUseDomesticStreamAsr(isDomesticKit: Boolean, locale: String): Boolean {
    return isDomesticKit && MltLanguageMapper.isoCode(locale) in DOMESTIC_STREAM_ASR_LANGUAGES
}

/**
 * 将失败包装为安全异常，先停止源，再向输出流发射错误。
 */
internal fun propagateSafeMltStreamFailure(
    message: String,
    throwable: Throwable,
    stopSource: (Throwable) -> Unit,
    emitError: (Throwable) -> Unit
) {
    val safeException = safeAiOperationException(message, throwable)
    // Both callbacks get the same wrapped exception, and the source is stopped first.
    stopSource(safeException)
    emitError(safeException)
}

/** 仅返回异常的类名，类名空白时返回 "Throwable"。 */
internal fun throwableType(throwable: Throwable): String =
    throwable.javaClass.simpleName.ifBlank { "Throwable" }

private val DOMESTIC_STREAM_ASR_LANGUAGES = setOf("zh", "en")

private const val OVERSEAS_TAIL_SETTLE_MILLIS = 1_500L
private const val POST_PROCESSING_TIMEOUT_SECONDS = 65L
internal const val TAIL_TIMEOUT_SECONDS = 3L

/**
 * 国内 SDK 就绪看门狗的时长（秒）。
 */
internal const val READY_WATCHDOG_SECONDS = 3L


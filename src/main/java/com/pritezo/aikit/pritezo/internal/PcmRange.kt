package com.pritezo.aikit.pritezo.internal

/** PCM blob 内一个半开字节区间 `[offset, offset + length)`，单位字节。 */
internal data class PcmRange(val offset: Long, val length: Long) {

    /** 该区间的毫秒时长：按 32 字节/ms 换算。 */
    val durationMs: Long
        get() = length / 32
}

/*
 * Sends audio to the native ASR SDK, choosing the domestic real-time writer or the overseas writer
 * for each chunk. Splitting and the closing empty chunk are left to writeAsrChunks.
 */
package com.pritezo.aikit.mltcloud.internal

import com.daltenix.tts.CtHelper

/** 向原生 ASR SDK 投递已限长字节块；各模式均以每块 ≤4096 字节、结束块 0 字节空输入收口。 */
object MltAsrWriter {

    fun write(isDomestic: Boolean, bytes: ByteArray, finish: Boolean) =
        writeAsrChunks(bytes, finish) { chunk, chunkFinish -> writeChunk(isDomestic, chunk, chunkFinish) }

    private fun writeChunk(isDomestic: Boolean, bytes: ByteArray, finish: Boolean) =
        if (isDomestic) CtHelper.get().writeRealTimeAsrByBytes(bytes, finish)
        else CtHelper.get().writeAsrInternalByBytesOverseas(bytes, finish)
}

/*
 * Reassembles frames from chunks of arbitrary size. feed does nothing unless start has run, and
 * stop clears leftover bytes so they never carry into the next session.
 */
package com.pritezo.aibuds.earphone

import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * 从累积的原始数据中拆分帧：0x55 0xAA 帧头，偏移 3-4 为两字节大端长度，随后为载荷，最后为 0xA5 0x5A 帧尾。
 * 每个完整帧的载荷发布到 subject，不完整的尾部数据留待下次拼接。
 */
class FcAiInitParser(
    private val subject: PublishSubject<ByteArray>,
) {
    private var running = false
    private var pending = ByteArray(0)

    @Synchronized
    fun start() {
        if (running) return
        pending = ByteArray(0)
        running = true
    }

    @Synchronized
    fun stop() {
        running = false
        pending = ByteArray(0)
    }

    @Synchronized
    fun feed(data: ByteArray) {
        if (!running) return
        pending += data
        var i = 0
        // Seven bytes is the smallest frame: two header bytes, one byte that is not read, two
        // length bytes and two footer bytes, with an empty payload.
        while (pending.size - i >= 7) {
            if (pending[i] != 0x55.toByte() || pending[i + 1] != 0xAA.toByte()) {
                i++
                continue
            }
            val dataLength = ((pending[i + 3].toInt() and 0xFF) shl 8) or
                (pending[i + 4].toInt() and 0xFF)
            val dataStart = i + 5
            val footerStart = dataStart + dataLength
            val messageEnd = footerStart + 2
            // A partial frame waits for more data; for example, a length of 0x0002 at i=0 needs at
            // least 9 bytes in pending.
            if (messageEnd > pending.size) break
            if (pending[footerStart] == 0xA5.toByte() &&
                pending[footerStart + 1] == 0x5A.toByte()
            ) {
                subject.onNext(pending.copyOfRange(dataStart, footerStart))
                i = messageEnd
            } else {
                // A bad footer means this was not a real header, so scanning resumes one byte
                // later.
                i++
            }
        }
        pending = if (i >= pending.size) ByteArray(0) else pending.copyOfRange(i, pending.size)
    }
}

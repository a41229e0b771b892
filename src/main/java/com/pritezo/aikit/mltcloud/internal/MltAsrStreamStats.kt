/*
 * Counts partial results, sentence finals and network losses in atomic integers, so increments
 * from several threads are not lost. The counts are rendered as one log line.
 */
package com.pritezo.aikit.mltcloud.internal

import java.util.concurrent.atomic.AtomicInteger

/**
 * ASR 流式计数器，均为累计值：
 *  - [partials] 部分结果次数
 *  - [finals] 句级终稿次数
 *  - [networkLost] 网络丢失次数
 *
 * [summary] 输出单行摘要。
 */
internal class MltAsrStreamStats {
    private val partials = AtomicInteger(0)
    private val finals = AtomicInteger(0)
    private val networkLost = AtomicInteger(0)

    fun recordPartial() { partials.incrementAndGet() }

    fun recordFinal() { finals.incrementAndGet() }

    fun recordNetworkLost() { networkLost.incrementAndGet() }

    fun summary(): String = "partials=${partials.get()} finals=${finals.get()} networkLost=${networkLost.get()}"
}

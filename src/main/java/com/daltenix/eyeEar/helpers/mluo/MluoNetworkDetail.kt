package com.daltenix.eyeEar.helpers.mluo

/**
 * Snapshot of the network connection state. Pure data: no Android, OkHttp,
 * UI or bridge types.
 */
data class MluoNetworkDetail(
    val taskId: String,
    /** Null while no session exists. */
    val sessionId: String?,
    val reason: String,
    val queueBytes: Int,
    val queueFrames: Int,
    val droppedFrames: Int,
    val reconnectCount: Int,
    /** Null until an RTT measurement exists. */
    val rttMs: Long?,
    val lastSendSeq: Long,
    /** Null until the first ack arrives. */
    val lastAckSeq: Long?,
    val transportQueueBytes: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
)

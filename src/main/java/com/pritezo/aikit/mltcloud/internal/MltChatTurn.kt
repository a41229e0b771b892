package com.pritezo.aikit.mltcloud.internal

/**
 * Identity of one user turn: a generation fence and the turn's dialog id.
 */
internal data class MltChatTurn(val generation: Long, val dialogId: Int)

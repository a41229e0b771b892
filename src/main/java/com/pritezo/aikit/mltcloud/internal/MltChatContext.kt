package com.pritezo.aikit.mltcloud.internal

import com.daltenix.ctc.base.ChatRequestBody
import java.util.ArrayDeque

/**
 * 海外 chat 多轮上下文。
 *
 * 把每轮 user/assistant 对累积为 `List<ChatRequestBody.Messages>`，供下一轮 oversea chat 请求携带。
 *
 * 态模型：[pendingUser]（已上报、未配对）+ [completedTurns]（已配对）。
 *
 * 裁剪策略（按"配对 turn"封顶）：历史最多保留 [maxCompletedTurns] 对完整问答，超出自动丢最老的配对对
 * （user+assistant 同丢）；[snapshot] 在有 pending user 时少带一对。
 *
 * 线程安全：所有公开方法 [Synchronized]。
 */
internal class MltChatContext(
    private val maxCompletedTurns: Int = DEFAULT_MAX_COMPLETED_TURNS,
) {
    init {
        // Zero would make snapshot compute keep = -1 with a pending user, and takeLast throws on a
        // negative count.
        require(maxCompletedTurns > 0) { "maxCompletedTurns 必须大于 0" }
    }

    private data class Turn(val user: String, val assistant: String)

    private var pendingUser: String? = null
    private val completedTurns = ArrayDeque<Turn>()

    /**
     * 记录一句 user prompt。pending 已有时被覆盖；历史只保完整配对。
     */
    @Synchronized
    fun onUserAsk(text: String) {
        // A second ask before any answer replaces the first, so the unanswered question never
        // enters history.
        pendingUser = text
    }

    /**
     * 把 pending user + 此 assistant 配对为完整 turn 入历史；pending 为空时调用**直接丢弃**。
     */
    @Synchronized
    fun onAssistantAnswer(text: String) {
        // An answer without a pending user is dropped, so history holds only complete pairs.
        val user = pendingUser ?: return
        pendingUser = null
        completedTurns.addLast(Turn(user, text))
        // Example with 10: adding the 11th pair evicts the oldest pair.
        while (completedTurns.size > maxCompletedTurns) {
            completedTurns.removeFirst()
        }
    }

    /**
     * 返回下一轮请求应当携带的 messages：最近若干对完整问答（按时序由旧到新；有 pending 时最多
     * [maxCompletedTurns] - 1 对，否则最多 [maxCompletedTurns] 对）+ 当前 pending user（如有）。
     * 本调用不影响内部状态。
     */
    @Synchronized
    fun snapshot(): List<ChatRequestBody.Messages> {
        val pending = pendingUser
        // Caps user messages at maxCompletedTurns: with 10 and a pending ask, 9 pairs plus the
        // question give 19 messages.
        val keep = if (pending == null) maxCompletedTurns else maxCompletedTurns - 1
        val keepTurns = completedTurns.toList().takeLast(keep)
        return buildList<ChatRequestBody.Messages> {
            for (t in keepTurns) {
                add(ChatRequestBody.Messages("user", t.user))
                add(ChatRequestBody.Messages("assistant", t.assistant))
            }
            if (pending != null) {
                add(ChatRequestBody.Messages("user", pending))
            }
        }
    }

    /**
     * 丢弃全部上下文（含 pending）。
     */
    @Synchronized
    fun clear() {
        completedTurns.clear()
        pendingUser = null
    }

    private companion object {
        const val DEFAULT_MAX_COMPLETED_TURNS = 10
    }
}

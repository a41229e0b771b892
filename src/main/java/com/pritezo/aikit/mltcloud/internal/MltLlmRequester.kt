/*
 * Runs one streaming LLM chat call through CtHelper, picking the domestic or overseas entry point
 * by kit.isDomestic, and turns the callback frames into text updates for onDelta. Each frame goes
 * through the matching MltChatResultParser classifier, then routeMltChatParseResult, then
 * emitEvent. emitEvent feeds non-empty deltas to MltLlmAnswerAccumulator and lets
 * resolveMltLlmAnswerOutcome choose to emit, skip or fail. One AtomicBoolean is shared by every
 * callback and by the returned handle. Once a final answer, a failure or a cancel sets it, later
 * frames and errors are dropped.
 */
package com.pritezo.aikit.mltcloud.internal

import com.daltenix.tts.CtHelper
import com.daltenix.ctc.base.ChatBodyRequest
import com.daltenix.ctc.base.ChatRequestBody
import com.daltenix.ctc.base.NetChatBody
import com.daltenix.ctc.interfaces.IResultCallback
import com.daltenix.ctc.interfaces.ISimpleCallback
import com.pritezo.aikit.mltcloud.MltCloudKit
import timber.log.Timber
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 负责一次 LLM 流式请求的网络、解析和回传。
 *
 * 国内 / 海外分别使用独立入口，但对编排层统一输出纯文本增量。
 */
internal class MltLlmRequester(
    private val kit: MltCloudKit,
) {

    /**
     * 发起一次流式请求。
     *
     * @param question 当前最终 prompt。
     * @param onDelta 文本增量回调。
     * @param onError 异常回调。
     * @return 取消句柄。
     */
    fun request(
        question: String,
        onDelta: (text: String, isEnd: Boolean) -> Unit,
        onError: (t: Throwable) -> Unit,
    ): MltLlmRequestHandle {
        // Read once, so the accumulator and the branch choice below always agree for this request.
        val isDomestic = kit.isDomestic
        val cancelled = AtomicBoolean(false)
        // Used as the session id, the request id and the overseas UUID, and passed to both parsers
        // as expectQid.
        val qid = UUID.randomUUID().toString()
        val accumulator = MltLlmAnswerAccumulator(isDomestic)
        // Holds the last accumulator result, so an empty frame that ends the stream still reports
        // the text so far. For example, frames "Hel" and "lo" followed by an empty end frame yield
        // Delta(lastSnapshot, isEnd=true).
        var lastSnapshot = ""

        fun emitEvent(event: MltChatEvent) {
            if (cancelled.get()) return
            if (event.delta.isNotEmpty()) {
                lastSnapshot = accumulator.accept(event.delta)
            }
            when (val outcome = resolveMltLlmAnswerOutcome(lastSnapshot, event.delta.isEmpty(), event.ended)) {
                is MltLlmAnswerOutcome.Delta -> {
                    // The flag is set before onDelta runs, so no frame arriving after the final
                    // one is delivered.
                    if (outcome.isEnd) cancelled.set(true)
                    onDelta(outcome.text, outcome.isEnd)
                }
                MltLlmAnswerOutcome.EmptyFinal -> {
                    // The stream ended with a blank snapshot, and this is reported through onError
                    // rather than as an empty answer.
                    cancelled.set(true)
                    Timber.tag(TAG).w("answer: 终结回答为空")
                    onError(MltLlmRequestException("empty llm answer"))
                }
                MltLlmAnswerOutcome.Skip -> Unit
            }
        }

        // An unparseable frame is only logged, trimmed to 300 characters, and the request keeps
        // waiting for later frames.
        fun skipInvalid(payload: String?) {
            if (cancelled.get()) return
            Timber.tag(TAG).w("answer: 响应无法解析，跳过等待后续帧 payload=%s", payload?.take(300) ?: "null")
        }

        fun emitFailure(code: Int?) {
            // compareAndSet lets only the first failure through, and none after a final answer or
            // a cancel.
            if (!cancelled.compareAndSet(false, true)) return
            Timber.tag(TAG).w("answer: 回调失败 code=%s", code)
            onError(MltLlmRequestException("request failed code=$code"))
        }

        return try {
            if (isDomestic) {
                CtHelper.get().chatWithBodyV2(
                    ChatBodyRequest(
                        question = question,
                        chat_model = kit.getChatModelType(),
                        sessionId = qid,
                        requestId = qid,
                        enableDeepThink = true,
                        stream = true,
                    ),
                    object : ISimpleCallback {
                        override fun onSuccess(data: String) {
                            if (cancelled.get()) return
                            routeMltChatParseResult(
                                result = MltChatResultParser.classifyDomestic(json = data, expectQid = qid),
                                onEvent = ::emitEvent,
                                onInvalid = { skipInvalid(data) },
                            )
                        }
                    },
                )
            } else {
                // The overseas body carries the question both as the prompt and as a single user
                // message, capped at OVERSEAS_MAX_TOKENS.
                val messages = listOf(ChatRequestBody.Messages(role = "user", content = question))
                val overseasRequest = createOverseasChatRequest(
                    qid = qid,
                    prompt = question,
                    maxTokens = OVERSEAS_MAX_TOKENS,
                    messages = messages,
                )
                CtHelper.get().chatWithBodyOverseasNew(
                    NetChatBody(
                        UUID = qid,
                        type = 1,
                        body = overseasRequest,
                    ),
                    object : IResultCallback {
                        override fun onSuccess(json: String?) {
                            if (cancelled.get()) return
                            // A null payload maps to Invalid, so it is skipped like any
                            // unparseable frame instead of failing the request.
                            routeMltChatParseResult(
                                result = json?.let { MltChatResultParser.classifyOverseas(json = it, expectQid = qid) }
                                    ?: MltChatParseResult.Invalid,
                                onEvent = ::emitEvent,
                                onInvalid = { skipInvalid(json) },
                            )
                        }

                        override fun onFail(code: Int?, error: String?) {
                            emitFailure(code)
                        }
                    },
                )
            }
            // Cancelling only sets the flag: callbacks may still arrive, but they are ignored.
            MltLlmRequestHandle { cancelled.set(true) }
        } catch (t: Throwable) {
            // A synchronous throw is reported once, with only its type name logged, and a handle
            // is still returned.
            if (cancelled.compareAndSet(false, true)) {
                Timber.tag(TAG).w("answer: 调用失败 type=%s", sanitizeThrowable(t))
                onError(t)
            }
            MltLlmRequestHandle { cancelled.set(true) }
        }
    }

    private companion object {
        private const val TAG = "Mlt#LlmAnswer"

        private const val OVERSEAS_MAX_TOKENS: Int = 4096
    }
}

package com.pritezo.aikit.mltcloud.internal

import com.daltenix.ctc.base.ChatRequestBody

/**
 * 构造海外 chat 请求体。
 *
 * @param qid 请求 id，同时用作 qId 与 mQid
 * @param prompt 用户文本
 * @param maxTokens 最大输出 token
 * @param messages 多轮上下文（参见 [MltChatContext.snapshot]）。当前轮 user prompt 应已被
 *                 [MltChatContext.onUserAsk] 记录进 context；本函数**不再单独追加** [prompt]。
 */
internal fun createOverseasChatRequest(
    qid: String,
    prompt: String,
    maxTokens: Int,
    messages: List<ChatRequestBody.Messages>,
): ChatRequestBody.Oversea =
    ChatRequestBody.Oversea(
        qId = qid,
        mPrompt = prompt,
        mQid = qid,
        stream = false,
        maxTokens = maxTokens,
        messages = messages,
        incrementalOutput = true,
        enableSearch = true,
    )

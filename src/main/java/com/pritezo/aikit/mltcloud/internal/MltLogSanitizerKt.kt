@file:JvmName("MltLogSanitizerKt")

package com.pritezo.aikit.mltcloud.internal

import com.pritezo.aikit.exception.AiOperationException

/**
 * 将异常收敛为异常类型名，避免异常原文进入日志。
 */
internal fun sanitizeThrowable(throwable: Throwable): String = throwable.javaClass.simpleName.ifBlank { "Throwable" }

/**
 * 将 provider 回传错误收敛为稳定错误码，避免把第三方可变错误原文写入日志。
 */
internal fun sanitizeProviderError(@Suppress("UNUSED_PARAMETER") error: String?): String = "ProviderError"

/**
 * 构造不携带原始消息的 AiOperationException。
 */
internal fun safeAiOperationException(
    message: String,
    throwable: Throwable,
): AiOperationException = AiOperationException(
    message,
    MltProviderException(sanitizeThrowable(throwable)),
)

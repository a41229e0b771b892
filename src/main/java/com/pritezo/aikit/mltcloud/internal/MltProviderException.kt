package com.pritezo.aikit.mltcloud.internal

/**
 * provider 异常的最小安全载体，仅保留异常类型词。
 */
internal class MltProviderException(type: String) : RuntimeException(type)

/*
 * Reports a throwable's simple class name, falling back to "Throwable" when blank.
 */
@file:JvmName("InternalAiChatAbilityKt")

package com.pritezo.aikit.mltcloud.internal

internal fun Throwable.errorType(): String {
    return javaClass.simpleName.ifBlank { "Throwable" }
}

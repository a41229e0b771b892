@file:JvmName("InternalAiChatAbilityKt")

package com.pritezo.aikit.mltcloud.internal

/**
 * Anonymous classes have a blank simpleName, so "Throwable" is used instead.
 */
private fun errorType(throwable: Throwable): String {
    return throwable.javaClass.simpleName.ifBlank { "Throwable" }
}

/*
 * Functional interface that takes a block to run; a lambda can implement it directly.
 */
package com.pritezo.aikit.mltcloud.internal

internal fun interface ReservedAction {
    fun submit(action: () -> Unit)
}

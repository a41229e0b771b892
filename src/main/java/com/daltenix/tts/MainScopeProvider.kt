/*
 * Creates a coroutine scope on the main dispatcher through createScope on each call.
 */
package com.daltenix.tts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object MainScopeProvider : () -> CoroutineScope {
    override fun invoke(): CoroutineScope = createScope(Dispatchers.Main)
}

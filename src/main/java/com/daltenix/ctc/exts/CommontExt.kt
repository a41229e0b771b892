/*
 * Runs block, routing any Exception to onError; Errors still propagate.
 */
package com.daltenix.ctc.exts

inline fun tryCatch(onError: (Exception) -> Unit, block: () -> Unit) {
	try {
		block()
	} catch (e: Exception) {
		onError(e)
	}
}

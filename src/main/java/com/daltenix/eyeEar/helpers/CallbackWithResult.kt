/*
 * Passes the boolean currently held in the reference to the callback.
 */
package com.daltenix.eyeEar.helpers

import kotlin.jvm.internal.Ref

fun callbackWithResult(callback: (Boolean) -> Unit, result: Ref.BooleanRef) {
    callback(result.element)
}

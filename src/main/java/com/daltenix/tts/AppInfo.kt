/*
 * Gives the host app's package name, or "" when CtHelper has no context.
 */
package com.daltenix.tts

object AppInfo {
    fun getAppPackageName(): String = CtHelper.get().getContext()?.packageName.orEmpty()
}

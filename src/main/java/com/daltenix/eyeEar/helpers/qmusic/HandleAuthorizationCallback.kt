/*
 * Authorization callback that ignores its Boolean, so granting or refusing triggers nothing here.
 */
package com.daltenix.eyeEar.helpers.qmusic

internal object HandleAuthorizationCallback : (Boolean) -> Unit {
    // 授权结果在此无需处理。
    override fun invoke(authorized: Boolean) {}
}

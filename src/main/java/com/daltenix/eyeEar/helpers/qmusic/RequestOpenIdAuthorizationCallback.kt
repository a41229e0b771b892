/*
 * OpenId authorization callback that ignores its Boolean, so either outcome does nothing here.
 */
package com.daltenix.eyeEar.helpers.qmusic

internal object RequestOpenIdAuthorizationCallback : (Boolean) -> Unit {
    // OpenId 授权结果在此无需处理。
    override fun invoke(authorized: Boolean) {}
}

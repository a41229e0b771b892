/*
 * Names the two ways to answer a bind request once connected.
 */
package com.daltenix.eyeEar.helpers.qmusic

/** 已连接服务时如何响应 bind 请求。 */
internal enum class QMusicConnectedBindAction {
    RESTART_AUTHORIZATION,
    RECHECK_SERVICE
}

package com.daltenix.eyeEar.helpers.qmusic

/** 授权回调的处理动作。 */
internal enum class QMusicAuthCallbackAction {
    /** 请求授权。 */
    REQUEST_AUTH,

    /** 重新校验服务。 */
    RECHECK_SERVICE,

    /** 失败。 */
    FAIL
}

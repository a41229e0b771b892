/*
 * Turns numeric SDK result codes into readable messages and into enum decisions, using pure
 * functions with no shared state. An open result code goes through resolveQMusicOpenAction to a
 * QMusicOpenAction. That action then drives resolveQMusicOperationDispatch, resolveQMusicUiAction
 * and the verify and privacy wait checks. Authorization callbacks are judged by
 * isQMusicAuthCallbackSuccessful before resolveQMusicAuthCallbackAction picks the next step. Host
 * foreground state and service connection separately choose the startup and UI dispatch.
 */
package com.daltenix.eyeEar.helpers.qmusic

/**
 * Looks up a fixed message for the code and appends the SDK text after a full-width colon when
 * that text is present; for example, code 106 with "timeout" yields the 106 message, then
 * "：timeout".
 */
fun qMusicErrorMessage(code: Int, sdkMessage: String? = null): String {
    val base = when (code) {
        0 -> "成功"
        1 -> "QQ 音乐接口未知错误"
        2 -> "QQ 音乐接口未初始化"
        3 -> "QQ 音乐不支持该操作"
        4 -> "QQ 音乐请求参数错误"
        5 -> "当前应用未获得 QQ 音乐调用权限"
        6 -> "根据歌曲 MID 查询失败"
        7 -> "QQ 音乐用户未登录或登录已失效"
        8 -> "QQ 音乐调用被中断"
        9 -> "QQ 音乐服务初始化超时"
        10 -> "根据歌曲 ID 查询失败"
        11 -> "QQ 音乐服务尚未就绪"
        12 -> "尚未同意 QQ 音乐隐私政策"
        13 -> "QQ 音乐数据库更新失败"
        100 -> "QQ 音乐播放未知错误"
        101 -> "没有可播放的媒体"
        102 -> "QQ 音乐播放器错误"
        103 -> "当前歌曲无播放权限"
        104 -> "当前地区不支持播放该歌曲"
        105 -> "存储空间不足，无法播放"
        106 -> "网络不可用，无法播放"
        107 -> "漫游网络下已禁止播放"
        108 -> "播放列表超过长度限制"
        109 -> "播放操作过于频繁"
        200 -> "QQ 音乐数据请求参数错误"
        201 -> "QQ 音乐数据请求网络错误"
        202 -> "QQ 音乐数据服务内部错误"
        203 -> "QQ 音乐授权失败"
        204 -> "QQ 音乐应用配置无效"
        205 -> "QQ 音乐接口调用失败"
        300 -> "QQ 音乐不支持该语音能力"
        1030 -> "QQ 音乐已接收播放请求"
        1031 -> "绿钻歌曲无播放权限"
        1032 -> "付费歌曲无播放权限"
        1033 -> "版权受限，无法播放"
        else -> "QQ 音乐未知错误（$code）"
    }
    // A null, empty or whitespace-only sdkMessage returns the base message alone.
    return if (sdkMessage.isNullOrBlank()) {
        base
    } else {
        "$base：$sdkMessage"
    }
}

// A "login" callback reports success as "1"; every other command reports it as "0".
internal fun isQMusicAuthCallbackSuccessful(command: String?, result: String?): Boolean {
    // A null command is treated as a non-login command and so expects "0"; a null result never
    // matches either value.
    val expectedResult = if (command == "login") "1" else "0"
    return result == expectedResult
}

/**
 * A failed callback always yields FAIL. A successful "verify" or "login" yields REQUEST_AUTH, and
 * any other successful command, including null, yields RECHECK_SERVICE. For example, ("login",
 * "1") gives REQUEST_AUTH, while ("login", "0") gives FAIL.
 */
internal fun resolveQMusicAuthCallbackAction(command: String?, result: String?): QMusicAuthCallbackAction {
    if (!isQMusicAuthCallbackSuccessful(command, result)) {
        return QMusicAuthCallbackAction.FAIL
    }
    return when (command) {
        "verify", "login" -> QMusicAuthCallbackAction.REQUEST_AUTH
        else -> QMusicAuthCallbackAction.RECHECK_SERVICE
    }
}

/**
 * Code 12 splits on privacyAuthorizationActive, so a running privacy flow gives WAIT_FOR_PRIVACY
 * rather than a second AUTHORIZE_PRIVACY. Every unlisted code gives FAIL, including 1030, which
 * isQMusicPlayAccepted treats as accepted.
 */
internal fun resolveQMusicOpenAction(code: Int, privacyAuthorizationActive: Boolean = false): QMusicOpenAction {
    return when (code) {
        0 -> QMusicOpenAction.SUCCESS
        5 -> QMusicOpenAction.VERIFY_CALLER
        7 -> QMusicOpenAction.LOGIN
        12 -> if (privacyAuthorizationActive) {
            QMusicOpenAction.WAIT_FOR_PRIVACY
        } else {
            QMusicOpenAction.AUTHORIZE_PRIVACY
        }
        else -> QMusicOpenAction.FAIL
    }
}

/**
 * Returns true while caller verification is still incomplete.
 */
internal fun shouldVerifyAfterLogin(callerVerificationCompleted: Boolean): Boolean = !callerVerificationCompleted

/**
 * Both plain success (0) and 1030 count as an accepted play request.
 */
internal fun isQMusicPlayAccepted(code: Int): Boolean {
    return code == 0 || code == 1030
}

internal fun shouldResumeOperationAfterAuthorization(action: QMusicOpenAction): Boolean {
    // This `when` has no else branch, so adding a QMusicOpenAction constant fails to compile until
    // it is classified here.
    return when (action) {
        QMusicOpenAction.VERIFY_CALLER,
        QMusicOpenAction.LOGIN,
        QMusicOpenAction.AUTHORIZE_PRIVACY,
        QMusicOpenAction.WAIT_FOR_PRIVACY -> true
        QMusicOpenAction.SUCCESS,
        QMusicOpenAction.FAIL -> false
    }
}

internal fun shouldWaitForDispatchedVerifyCallback(
    action: QMusicOpenAction,
    verificationAlreadyDispatched: Boolean,
): Boolean {
    // True only for VERIFY_CALLER when a verification was already dispatched. Any other action, or
    // a verification not yet sent, gives false.
    return action == QMusicOpenAction.VERIFY_CALLER && verificationAlreadyDispatched
}

internal fun shouldRestartPrivacyAuthorizationForOperation(
    action: QMusicOpenAction,
    hostIsForeground: Boolean,
): Boolean {
    // True only when the action is WAIT_FOR_PRIVACY and the host is in the foreground.
    return action == QMusicOpenAction.WAIT_FOR_PRIVACY && hostIsForeground
}

internal fun resolveQMusicOperationDispatch(
    serviceConnected: Boolean,
    openAction: QMusicOpenAction? = null,
): QMusicOperationDispatch {
    // The connection is checked first, so an unbound service gives BIND_SERVICE whatever
    // openAction is. When connected, a null openAction, SUCCESS or FAIL gives EXECUTE.
    return when {
        !serviceConnected -> QMusicOperationDispatch.BIND_SERVICE
        openAction != null && shouldResumeOperationAfterAuthorization(openAction) -> {
            QMusicOperationDispatch.WAIT_FOR_AUTHORIZATION
        }
        else -> QMusicOperationDispatch.EXECUTE
    }
}

internal fun resolveQMusicConnectedBindAction(authorizationFlowActive: Boolean): QMusicConnectedBindAction {
    return if (authorizationFlowActive) {
        QMusicConnectedBindAction.RESTART_AUTHORIZATION
    } else {
        QMusicConnectedBindAction.RECHECK_SERVICE
    }
}

internal fun resolveQMusicUiAction(action: QMusicOpenAction): QMusicUiAction? {
    // VERIFY_CALLER and AUTHORIZE_PRIVACY share the VERIFY_CALLER UI step. SUCCESS, FAIL and
    // WAIT_FOR_PRIVACY give null, meaning no UI step.
    return when (action) {
        QMusicOpenAction.VERIFY_CALLER,
        QMusicOpenAction.AUTHORIZE_PRIVACY -> QMusicUiAction.VERIFY_CALLER
        QMusicOpenAction.LOGIN -> QMusicUiAction.LOGIN
        else -> null
    }
}

internal fun resolveQMusicStartupAction(
    hostIsForeground: Boolean,
    serviceConnected: Boolean,
): QMusicStartupAction {
    // Foreground state is checked before the connection, so a background host always defers
    // whether or not the service is connected.
    return when {
        !hostIsForeground -> QMusicStartupAction.DEFER_UNTIL_FOREGROUND
        serviceConnected -> QMusicStartupAction.START_AND_VERIFY
        else -> QMusicStartupAction.START_PRIVACY_AND_VERIFY_WHEN_CONNECTED
    }
}

internal fun resolveQMusicUiDispatch(hostIsForeground: Boolean): QMusicUiDispatch {
    return if (hostIsForeground) {
        QMusicUiDispatch.RUN_NOW
    } else {
        QMusicUiDispatch.DEFER
    }
}

/*
 * Requests an invite link from HoinetHelper and reports the outcome through exactly one callback.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.helpers.HoinetHelper

suspend fun createInviteLink(
    hostName: String,
    sourceLang: String,
    targetLang: String,
    callType: Int,
    packageName: String?,
    onError: (msg: String) -> Unit,
    onSuccess: (inviteLink: String) -> Unit
) {
    val inviteLinkResult = HoinetHelper.get().createInviteLink(
        hostName,
        sourceLang,
        targetLang,
        callType,
        packageName = packageName
    )

    if (inviteLinkResult == null) {
        onError("生成邀请链接失败：网络异常或参数缺失")
        return
    }

    // Copying the link into a local lets the empty check smart-cast it, so onSuccess receives a
    // non-null String.
    val inviteLinkData = inviteLinkResult.data
    // A success flag with a null or empty link still counts as an error; the server message is
    // used when present, otherwise a message carrying the code.
    if (!inviteLinkResult.success || inviteLinkData.isNullOrEmpty()) {
        onError(inviteLinkResult.message ?: "生成邀请链接失败（code=${inviteLinkResult.code}）")
        return
    }

    onSuccess(inviteLinkData)
}

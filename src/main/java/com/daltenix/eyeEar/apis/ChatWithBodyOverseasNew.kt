/*
 * Sends a chat request through ChatApi, using the search route or the direct route depending on
 * the body's search flag.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.helpers.ChatApi
import com.daltenix.eyeEar.interfaces.IResultCallback

suspend fun chatWithBodyOverseasNew(body: NetChatBody, call: IResultCallback) {
    // A null flag fails this check, so it takes the direct route just as false does.
    if (body.param.enableSearch == true) {
        ChatApi.get().sendChat(body.copy(type = 8), call)
    } else {
        ChatApi.get().sendDirectChat(body, call)
    }
}

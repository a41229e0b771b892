/*
 * Logs each AI chat state and forwards it to the repository only when the SDK lacks speech session
 * support and the app manager and repository exist.
 */
package com.pritezo.aibuds

import com.pritezo.fitcloud.sdk.v2.FcSDK

import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

internal class AiChatStateConsumer(private val fcSDK: FcSDK) : Consumer<Int> {
    override fun accept(state: Int) {
        Timber.tag("aiChatResult---").d("observeAIChatState=$state")
        if (!DeviceManager.isSpeechSessionSupported(fcSDK)) {
            // State 2 is reported to the repository as 1
            MyApplication.abMateManager?.repository?.postAIChatState(if (state == 2) 1 else state)
        }
    }
}

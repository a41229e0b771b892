/*
 * Logs each AI chat byte chunk as hex, then hands the same bytes to the shared DeviceManager
 * parser.
 */
package com.pritezo.aibuds

import com.galvozo.utils.ParserUtils

import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

internal object AiChatDataConsumer : Consumer<ByteArray> {
    override fun accept(data: ByteArray) {
        Timber.tag("aiChatResult---").d(ParserUtils.bytesToHex(data, false))
        DeviceManager.parser.feed(data)
    }
}

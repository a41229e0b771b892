package com.pritezo.fitcloud.sdk.v2.features.builtin.wechatpay

/**
 * Implemented by an app [android.content.Context] that wants to see the WeChat Pay certification
 * traffic: the bytes sent to the watch and the bytes the watch uploads.
 */
interface WeChatPayDataListener {
    fun sendData(bytes: ByteArray)

    fun onUploadCallback(bytes: ByteArray)
}

package com.pritezo.wearkit.apis.model.message

/**
 * The device asked to end the incoming call from [phoneNumber] (null when the device did not say)
 * if [endCallSupported], and to answer it with the text [sendMsgSupported] when that is not null.
 */
data class WKTelephonyHangup(
    val phoneNumber: String?,
    val endCallSupported: Boolean,
    val sendMsgSupported: String?,
)

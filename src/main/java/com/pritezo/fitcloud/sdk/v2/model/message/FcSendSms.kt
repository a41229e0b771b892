package com.pritezo.fitcloud.sdk.v2.model.message

/** The watch asks the phone to answer a rejected call by SMS: the caller's number and the text. */
data class FcSendSms(val phoneNumber: String?, val content: String?)

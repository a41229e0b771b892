package com.pritezo.fitcloud.sdk.exception

/** The device refused the login or bind; [reason] is the result code it answered (-1 unknown). */
class FcAuthException(val reason: Byte) : FcException("Auth failed, reason:$reason")

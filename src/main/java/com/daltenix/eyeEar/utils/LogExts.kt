package com.daltenix.eyeEar.utils

import android.util.Base64

fun String.log(tag: String = "ACore_Log", err: Boolean = false) = LogUtils.log(this, tag, err)

/** Network lines go under their own tag. */
fun String.logNet() = LogUtils.log(this, "ACore_Net")

/** The server returns its payload base64 encoded in a data field; "" when it is not base64. */
fun decode(data: String): String = try {
    String(Base64.decode(data, Base64.DEFAULT), Charsets.UTF_8)
} catch (e: IllegalArgumentException) {
    ""
}

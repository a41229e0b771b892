package com.daltenix.eyeEar.utils

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/** Media types of the form parts sent to the backend and OSS. */
object MediaTypes {
    fun plainText(): MediaType = "text/plain; charset=utf-8".toMediaType()
}

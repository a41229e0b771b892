package com.pritezo.fitcloud.sdk.model.file

/** The space of a directory of the watch, in bytes; -1 where the watch does not say. */
data class FcDirSpace(val total: Long, val free: Long)

package com.pritezo.fitcloud.sdk.v2.model.data

/** A record of the watch's data at [timestamp] (milliseconds). */
abstract class FcTimestampData(val timestamp: Long)

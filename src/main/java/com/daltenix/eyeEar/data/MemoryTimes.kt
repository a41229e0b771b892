package com.daltenix.eyeEar.data

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/** Epoch milliseconds of an ISO-8601 time with offset (2024-05-01T08:00:00Z); 0 when it can't be read. */
fun iso8601ToTimestamp(value: String?): Long = try {
    OffsetDateTime.parse(value.orEmpty()).toInstant().toEpochMilli()
} catch (e: DateTimeParseException) {
    0
}

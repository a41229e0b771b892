/*
 * Maps MUSIC, RECORD and MAP to codes 0–2; any other FileType2 throws FcUnSupportFeatureException.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file

import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException

internal fun FileType2.toTypeCode(): Byte = when (this) {
    FileType2.MUSIC -> 0
    FileType2.RECORD -> 1
    FileType2.MAP -> 2
    else -> throw FcUnSupportFeatureException()
}

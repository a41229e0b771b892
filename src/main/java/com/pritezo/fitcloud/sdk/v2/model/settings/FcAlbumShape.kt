package com.pritezo.fitcloud.sdk.v2.model.settings

import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape

/** The shapes of the watch's screen, its dial and the album picture it shows. */
data class FcAlbumShape(val device: FcShape, val dial: FcShape, val album: FcShape)

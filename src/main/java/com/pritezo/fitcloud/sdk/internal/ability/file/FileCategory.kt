package com.pritezo.fitcloud.sdk.internal.ability.file

/** The file categories under the name the tp file client uses. */
internal typealias FileCategory = FileType2

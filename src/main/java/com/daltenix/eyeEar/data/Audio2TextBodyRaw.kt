/*
 * Bundles a raw audio file with speech-to-text request fields; only the file is required, and
 * @JvmOverloads gives Java the shorter constructors.
 */
package com.daltenix.eyeEar.data

import com.daltenix.eyeEar.config.AppConfig
import java.io.File

data class Audio2TextBodyRaw @JvmOverloads constructor(
    @JvmField var rawFile: File,
    @JvmField var cuid: String? = AppConfig.settings.get().deviceInfo().mac,
    @JvmField var dev_pid: Int? = 1537,
    @JvmField var token: String? = "",
    @JvmField var tid: String = "",
    @JvmField var language: String = "",
)

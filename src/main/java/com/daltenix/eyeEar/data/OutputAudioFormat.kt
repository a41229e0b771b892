/*
 * Output audio formats, each with its own type string; pcmRaw's is "pcm_raw".
 */
package com.daltenix.eyeEar.data

enum class OutputAudioFormat(val type: String) {
    pcm("pcm"),
    pcmRaw("pcm_raw"),
}

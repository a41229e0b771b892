/*
 * The two microphone positions a caller can name: FRONT and BACK.
 */
package com.daltenix.eyeEar.silero.utils

enum class MicPosition {
    FRONT,
    BACK,
}

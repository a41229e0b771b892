/*
 * Speech states; SessionProtocol reports Start and End on the server's speech events.
 */
package com.daltenix.eyeEar.types

enum class MGVADState {
    MGVADStateSpeechNone,
    MGVADStateSpeechStart,
    MGVADStateSpeechEnd,
}

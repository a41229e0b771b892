/*
 * Wraps a WKSpeechSession.Exception as a RuntimeException carrying its message.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import com.pritezo.wearkit.apis.model.speech.WKSpeechSession

internal class SpeechSessionException(val error: WKSpeechSession.Exception) :
    RuntimeException(error.message)

/*
 * Maps a wear kit to its own speech AI message stream; used with switchMap, messages come from
 * whichever kit was emitted most recently.
 */
package com.pritezo.wearkit.core.ability.speech

import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal object SpeechMessageMapper : Function<WKWearKit, ObservableSource<out WKSpeechAiMessage>> {
    override fun apply(it: WKWearKit): ObservableSource<out WKSpeechAiMessage> {
        return it.speechAiAbility.observeMessage()
    }
}

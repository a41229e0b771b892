/*
 * Maps each emitted wear kit to that kit's device speech-session stream; as a switchMap function,
 * it makes only the latest kit's sessions be followed.
 */
package com.pritezo.wearkit.core.ability.speech

import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal object DeviceSessionMapper : Function<WKWearKit, ObservableSource<out WKSpeechSession>> {
    override fun apply(it: WKWearKit): ObservableSource<out WKSpeechSession> {
        return it.speechAiAbility.session.observeDeviceSession()
    }
}
